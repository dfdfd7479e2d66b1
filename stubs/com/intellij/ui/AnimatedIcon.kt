// Stand-in for the IDE's animated icons: the default progress icon, without frames.
package com.intellij.ui

open class AnimatedIcon : javax.swing.Icon {
  /**
   * Draws nothing; the IDE's animated icon paints its current frame.
   */
  override fun paintIcon(c: java.awt.Component?, g: java.awt.Graphics?, x: Int, y: Int) {}
  override fun getIconWidth(): Int = 16
  override fun getIconHeight(): Int = 16

  class Default : AnimatedIcon()
}
