// Stand-in for the IDE's color schemes: one default scheme with the editor's plain colors.
package com.intellij.openapi.editor.colors

import com.intellij.openapi.editor.markup.TextAttributes
import java.awt.Color

class TextAttributesKey private constructor(val externalName: String) {
  override fun toString(): String = externalName

  companion object {
    @JvmStatic fun createTextAttributesKey(name: String): TextAttributesKey = TextAttributesKey(name)
  }
}

class ColorKey private constructor(val externalName: String) {
  companion object {
    @JvmStatic fun createColorKey(name: String): ColorKey = ColorKey(name)
  }
}

object EditorColors {
  @JvmField val CARET_ROW_COLOR: ColorKey = ColorKey.createColorKey("CARET_ROW_COLOR")
}

enum class EditorFontType { PLAIN, BOLD, ITALIC, BOLD_ITALIC, CONSOLE_PLAIN, CONSOLE_BOLD }

interface TextAttributesScheme {
  fun getAttributes(key: TextAttributesKey?): TextAttributes?
}

open class EditorColorsScheme : TextAttributesScheme {
  open val defaultForeground: Color get() = Color.BLACK

  fun getDefaultBackground(): Color = Color.WHITE
  /**
   * Any other color key gives null here, unlike the IDE's scheme.
   */
  fun getColor(key: ColorKey): Color? = if (key == EditorColors.CARET_ROW_COLOR) Color(0xF5, 0xF8, 0xFE) else null
  /**
   * Every key, even null, gets plain text in the default foreground; the IDE's scheme looks the
   * key up and follows its fallbacks.
   */
  override fun getAttributes(key: TextAttributesKey?): TextAttributes = TextAttributes(foregroundColor = defaultForeground)
  fun getFont(type: EditorFontType): java.awt.Font = java.awt.Font(java.awt.Font.MONOSPACED, type.ordinal % 4, 13)
}

class EditorColorsManager private constructor() {
  val globalScheme: EditorColorsScheme = EditorColorsScheme()
  /** The editor scheme is dark with a dark theme (-Dide.theme.dark=true). */
  val isDarkEditor: Boolean get() = java.lang.Boolean.getBoolean("ide.theme.dark")

  companion object {
    private val instance = EditorColorsManager()
    @JvmStatic fun getInstance(): EditorColorsManager = instance
  }
}
