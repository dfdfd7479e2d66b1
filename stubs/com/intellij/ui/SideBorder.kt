// Stand-in for the IDE's one-pixel border on chosen sides of a component.
package com.intellij.ui

import java.awt.Color
import javax.swing.border.MatteBorder

class SideBorder(color: Color, sides: Int) :
  MatteBorder(if (sides and TOP != 0) 1 else 0, if (sides and LEFT != 0) 1 else 0, if (sides and BOTTOM != 0) 1 else 0, if (sides and RIGHT != 0) 1 else 0, color) {
  companion object {
    const val LEFT: Int = 1
    const val TOP: Int = 2
    const val RIGHT: Int = 4
    const val BOTTOM: Int = 8
  }
}
