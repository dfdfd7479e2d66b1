/*
 * Finds the text ranges of opening and closing quotes in Python string tokens for inline
 * completion, working on the token under a highlighter iterator and the raw document text. A
 * closing-quote lookup first finds the opening quote by calling getOpeningQuoteRange at the token
 * start, then checks that the closing quote matches it. Prefixed literals are handled by searching
 * for the first quote character inside the token.
 */
package com.intellij.ml.inline.completion.python

import com.intellij.codeInsight.editorActions.QuoteHandler
import com.intellij.codeInsight.inline.completion.suggestion.InlineCompletionQuoteHandlerEx
import com.intellij.openapi.editor.highlighter.HighlighterIterator
import com.intellij.openapi.util.TextRange
import com.jetbrains.python.PyTokenTypes
import kotlin.ranges.IntRange
import kotlin.ranges.until

class PythonInlineCompletionQuoteHandlerEx : InlineCompletionQuoteHandlerEx {
  override fun getOpeningQuoteRange(
    documentText: String,
    iterator: HighlighterIterator,
    offset: Int,
    quoteHandler: QuoteHandler
  ): TextRange? {
    if (!iterator.isValid()) return null
    return when (iterator.tokenType) {
      PyTokenTypes.SINGLE_QUOTED_STRING, PyTokenTypes.SINGLE_QUOTED_UNICODE -> {
        // The first quote character is the opening quote, after any prefix letters; e.g. token
        // u'ab' at 10..15 gives 11, so offset 10 or 11 yields 10..12.
        val endQuoteOffset = documentText.indexOf(iterator.start, iterator.end) { it.isQuote() } ?: return null
        offset.takeIf { it >= iterator.start && it <= endQuoteOffset }?.let { TextRange(it, endQuoteOffset + 1) }
      }
      PyTokenTypes.TRIPLE_QUOTED_STRING, PyTokenTypes.TRIPLE_QUOTED_UNICODE -> {
        val endQuoteOffset = documentText.indexOf(iterator.start, iterator.end) { it.isQuote() } ?: return null
        // A triple quote spans three characters from the first quote, so offsets up to quote+2
        // qualify.
        offset.takeIf { it < endQuoteOffset + 3 && iterator.start <= it }?.let { TextRange(it, endQuoteOffset + 3) }
      }
      PyTokenTypes.FSTRING_START -> {
        // An f-string start token covers the prefix and the quote together, so the range runs to
        // the token end.
        offset.takeIf { it < iterator.end && iterator.start <= it }?.let { TextRange(it, iterator.end) }
      }
      else -> null
    }
  }

  override fun getClosingQuoteRange(
    documentText: String,
    iterator: HighlighterIterator,
    offset: Int,
    quoteHandler: QuoteHandler
  ): TextRange? {
    if (!iterator.isValid()) return null
    return when (iterator.tokenType) {
      PyTokenTypes.SINGLE_QUOTED_STRING, PyTokenTypes.SINGLE_QUOTED_UNICODE -> {
        // Requires the offset on the last character, a token of at least two characters, and a
        // closing character equal to the opening quote; e.g. 'a' at 0..3 with offset 2 gives 2..3.
        getOpeningQuoteRange(documentText, iterator, iterator.start, quoteHandler)?.takeIf {
          offset == iterator.end - 1 &&
          iterator.start + 1 < iterator.end &&
          documentText[it.endOffset - 1] == documentText[offset]
        }?.let { offset }
      }
      PyTokenTypes.TRIPLE_QUOTED_STRING, PyTokenTypes.TRIPLE_QUOTED_UNICODE -> {
        getOpeningQuoteRange(documentText, iterator, iterator.start, quoteHandler)?.takeIf {
          // Six or more characters keep the opening and closing triples from overlapping, and the
          // two triples must match character for character.
          offset == iterator.end - 3 &&
          iterator.start + 5 < iterator.end &&
          documentText.substringsEqual((it.endOffset - 3) until it.endOffset, (iterator.end - 3) until iterator.end)
        }?.let { offset }
      }
      PyTokenTypes.FSTRING_END -> {
        offset.takeIf { it == iterator.start }
      }
      else -> null
    }?.let {
      TextRange(it, iterator.end)
    }
  }

  /**
   * Probes the offset where the closing quote of a plain or triple-quoted token should sit;
   * f-strings and other tokens give null.
   */
  fun getClosingQuoteRangeForOpening(
    documentText: String,
    iterator: HighlighterIterator,
    offset: Int,
    quoteHandler: QuoteHandler
  ): TextRange? {
    if (!iterator.isValid()) return null
    return when (iterator.tokenType) {
      PyTokenTypes.SINGLE_QUOTED_STRING, PyTokenTypes.SINGLE_QUOTED_UNICODE -> {
        getClosingQuoteRange(documentText, iterator, iterator.end - 1, quoteHandler)
      }
      PyTokenTypes.TRIPLE_QUOTED_STRING, PyTokenTypes.TRIPLE_QUOTED_UNICODE -> {
        getClosingQuoteRange(documentText, iterator, iterator.end - 3, quoteHandler)
      }
      else -> null
    }
  }

  /**
   * Rejects an exhausted iterator and empty tokens, so the offset math has a real token to work
   * on.
   */
  private fun HighlighterIterator.isValid(): Boolean {
    return !atEnd() && start != end
  }

  /**
   * check throws IllegalStateException when the two inclusive ranges differ in length.
   */
  private fun String.substringsEqual(a: IntRange, b: IntRange): Boolean {
    val length = a.last - a.first + 1
    check(length == b.last - b.first + 1)

    for (i in 0 until length) {
      if (this[a.first + i] != this[b.first + i]) return false
    }

    return true
  }

  /**
   * Returns the first index in startOffset until endOffset whose character satisfies predicate, or
   * null if none does.
   */
  private fun String.indexOf(startOffset: Int, endOffset: Int, predicate: (Char) -> Boolean): Int? {
    for (index in startOffset until endOffset) {
      if (predicate(this[index])) return index
    }

    return null
  }

  private fun Char.isQuote(): Boolean {
    return this == '\'' || this == '\"'
  }
}
