// Stand-in for the IDE's icon loader: an icon whose image is not among the class's resources is a blank 16x16 icon;
// a key "Class.Field" names an icon field of a class.
package com.intellij.openapi.util

import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon
import javax.swing.ImageIcon

object IconLoader {
  /**
   * An SVG path gives a blank icon here, unlike the IDE, which draws SVG.
   */
  @JvmStatic fun getIcon(path: String, aClass: Class<*>): Icon =
    aClass.classLoader.getResource(path)?.takeUnless { path.endsWith(".svg") }?.let { ImageIcon(it) } ?: BlankIcon(path)

  /** The icon of field path [key] ("pkg.Icons.Group.Name") of [aClass]'s icon classes; NoSuchFieldException when none. */
  @JvmStatic fun findIcon(key: String, aClass: Class<*>): Icon? {
    val rest = key.removePrefix(aClass.name).removePrefix(".").split('.')
    var owner: Class<*> = aClass
    for (name in rest.dropLast(1)) owner = owner.declaredClasses.firstOrNull { it.simpleName == name } ?: throw NoSuchFieldException(key)
    return owner.getField(rest.last()).get(null) as? Icon
  }

  private class BlankIcon(private val path: String) : Icon {
    override fun paintIcon(c: Component?, g: Graphics?, x: Int, y: Int) {}
    override fun getIconWidth(): Int = 16
    override fun getIconHeight(): Int = 16
    override fun toString(): String = path
  }
}
