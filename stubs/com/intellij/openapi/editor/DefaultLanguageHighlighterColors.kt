// Stand-in for the IDE's default language text attribute keys.
package com.intellij.openapi.editor

import com.intellij.openapi.editor.colors.TextAttributesKey.Companion.createTextAttributesKey

/**
 * These keys have no fallback key here, unlike the IDE's, which fall back to other keys.
 */
object DefaultLanguageHighlighterColors {
  @JvmField val LINE_COMMENT = createTextAttributesKey("DEFAULT_LINE_COMMENT")
  @JvmField val BLOCK_COMMENT = createTextAttributesKey("DEFAULT_BLOCK_COMMENT")
  @JvmField val DOC_COMMENT = createTextAttributesKey("DEFAULT_DOC_COMMENT")
  @JvmField val KEYWORD = createTextAttributesKey("DEFAULT_KEYWORD")
  @JvmField val STRING = createTextAttributesKey("DEFAULT_STRING")
  @JvmField val NUMBER = createTextAttributesKey("DEFAULT_NUMBER")
  @JvmField val IDENTIFIER = createTextAttributesKey("DEFAULT_IDENTIFIER")
  @JvmField val CLASS_NAME = createTextAttributesKey("DEFAULT_CLASS_NAME")
  @JvmField val FUNCTION_DECLARATION = createTextAttributesKey("DEFAULT_FUNCTION_DECLARATION")
}
