// Stand-in for the IDE's lexer-based highlighter: this host's languages have no lexers, so text gets the plain text attributes.
package com.intellij.openapi.editor.ex.util

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.HighlighterColors
import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.editor.highlighter.EditorHighlighter
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.util.TextRange

open class LexerEditorHighlighter(private val scheme: EditorColorsScheme) : EditorHighlighter {
  /** The ranges and attributes of [text] as if inserted into [document] at [offset]. */
  fun getAttributesFor(document: Document, offset: Int, text: String): List<com.intellij.openapi.util.Pair<TextRange, TextAttributes>> =
    if (text.isEmpty()) emptyList()
    else listOf(com.intellij.openapi.util.Pair(TextRange(offset, offset + text.length), (scheme.getAttributes(HighlighterColors.TEXT) ?: TextAttributes())))
}
