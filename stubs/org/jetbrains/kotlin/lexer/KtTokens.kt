// Stand-in for the Kotlin plug-in's token types.
package org.jetbrains.kotlin.lexer

import com.intellij.lang.Language
import com.intellij.psi.tree.IElementType

object KtTokens {
  /**
   * These are plain IElementType objects, while the Kotlin plug-in's tokens are KtToken
   * subclasses.
   */
  private fun type(name: String) = IElementType(name, Language.findLanguageByID("kotlin"))

  @JvmField val OPEN_QUOTE = type("OPEN_QUOTE")
  @JvmField val CLOSING_QUOTE = type("CLOSING_QUOTE")
  @JvmField val REGULAR_STRING_PART = type("REGULAR_STRING_PART")
  @JvmField val IDENTIFIER = type("IDENTIFIER")
  @JvmField val CHARACTER_LITERAL = type("CHARACTER_LITERAL")
  @JvmField val BLOCK_COMMENT = type("BLOCK_COMMENT")
}
