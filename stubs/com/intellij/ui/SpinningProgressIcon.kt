// Stand-in for the IDE's spinning progress icon (drawn still here).
package com.intellij.ui

import javax.swing.Icon

class SpinningProgressIcon : Icon {
  override fun paintIcon(c: java.awt.Component?, g: java.awt.Graphics?, x: Int, y: Int) {}
  override fun getIconWidth(): Int = 16
  override fun getIconHeight(): Int = 16
}
