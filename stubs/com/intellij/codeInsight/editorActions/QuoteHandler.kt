// Stand-in for the IDE's per-language quote handler used when typing quotes.
package com.intellij.codeInsight.editorActions

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.highlighter.HighlighterIterator

interface QuoteHandler {
  fun isClosingQuote(iterator: HighlighterIterator, offset: Int): Boolean
  fun isOpeningQuote(iterator: HighlighterIterator, offset: Int): Boolean
  fun hasNonClosedLiteral(editor: Editor, iterator: HighlighterIterator, offset: Int): Boolean
  fun isInsideLiteral(iterator: HighlighterIterator): Boolean
}
