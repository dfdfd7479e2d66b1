// Stand-in for the IDE's per-language extension that finds the quotes around an inline suggestion, so typed quotes are skipped.
package com.intellij.codeInsight.inline.completion.suggestion

import com.intellij.codeInsight.editorActions.QuoteHandler
import com.intellij.lang.LanguageExtension
import com.intellij.openapi.editor.highlighter.HighlighterIterator
import com.intellij.openapi.util.TextRange

interface InlineCompletionQuoteHandlerEx {
  /** The opening quote of the literal at [iterator] that [offset] lies in or before, from [offset] to the quote's end. */
  fun getOpeningQuoteRange(documentText: String, iterator: HighlighterIterator, offset: Int, quoteHandler: QuoteHandler): TextRange?

  /** The closing quote of the literal at [iterator] when [offset] is at it. */
  fun getClosingQuoteRange(documentText: String, iterator: HighlighterIterator, offset: Int, quoteHandler: QuoteHandler): TextRange?

  companion object {
    @JvmField
    val EP: LanguageExtension<InlineCompletionQuoteHandlerEx> = LanguageExtension("com.intellij.inline.completion.quoteHandlerEx")
  }
}
