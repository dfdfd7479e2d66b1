// Stand-in for the IDE's theme-aware colors: the light theme's color is used; -Dide.theme.dark=true names a dark theme.
package com.intellij.ui

import java.awt.Color

open class JBColor(regular: Color, @Suppress("UNUSED_PARAMETER") dark: Color) : Color(regular.rgb, true) {
  constructor(regular: Int, dark: Int) : this(Color(regular), Color(dark))

  companion object {
    /** Whether the theme is a light one: unless -Dide.theme.dark=true. */
    @JvmStatic fun isBright(): Boolean = !java.lang.Boolean.getBoolean("ide.theme.dark")

    /** The color of component borders. */
    @JvmStatic fun border(): Color = Color(0xD1D1D1)

    @JvmField val GREEN: JBColor = JBColor(Color(0x59A869), Color(0x499C54))
    @JvmField val RED: JBColor = JBColor(Color(0xE05555), Color(0xC75450))
  }
}
