// Stand-in for the IDE's UI scale: this stand-in does not scale.
package com.intellij.ui.scale

object JBUIScale {
  /**
   * Returns the value unscaled, unlike the IDE, which applies the UI scale.
   */
  @JvmStatic fun scale(value: Int): Int = value
}
