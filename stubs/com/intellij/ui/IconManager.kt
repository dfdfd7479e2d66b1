// Stand-in for the IDE's IconManager: an icon is loaded from the class loader's resource and drawn as a plain 16x16 square.
package com.intellij.ui

import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

class IconManager private constructor() {
  fun loadRasterizedIcon(path: String, classLoader: ClassLoader, cacheKey: Int, flags: Int): Icon {
    checkNotNull(classLoader.getResource(path)) { "No icon resource $path" }
    return object : Icon {
      override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) = g.drawRect(x, y, iconWidth - 1, iconHeight - 1)
      override fun getIconWidth(): Int = 16
      override fun getIconHeight(): Int = 16
      override fun toString(): String = path
    }
  }

  companion object {
    private val instance = IconManager()
    @JvmStatic fun getInstance(): IconManager = instance
  }
}
