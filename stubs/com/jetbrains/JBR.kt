// Stand-in for the vendor runtime's API: this JVM has no custom window decorations.
package com.jetbrains

import java.awt.Window

object JBR {
  interface CustomTitleBar {
    var height: Int
  }

  interface WindowDecorations {
    fun createCustomTitleBar(): CustomTitleBar
    fun setCustomTitleBar(window: Window, titleBar: CustomTitleBar)
  }

  /**
   * Always null here; the vendor runtime returns decorations where it supports them.
   */
  @JvmStatic fun getWindowDecorations(): WindowDecorations? = null
}
