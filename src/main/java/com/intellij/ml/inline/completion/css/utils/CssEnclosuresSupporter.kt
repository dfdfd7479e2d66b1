package com.intellij.ml.inline.completion.css.utils

import com.intellij.lexer.Lexer
import com.intellij.ml.inline.completion.impl.kit.MLCompletionEnclosuresSupporterBase
import com.intellij.ml.inline.completion.impl.postprocessing.enclosure.MLCompletionEnclosuresDefinition
import com.intellij.ml.inline.completion.impl.postprocessing.enclosure.MLCompletionLexer
import com.intellij.ml.inline.completion.impl.postprocessing.enclosure.MLCompletionLexerAdapter
import com.intellij.psi.tree.IElementType

/**
 * Enclosures of CSS-like languages, lexed with the language's own lexer from [lexerFactory], so
 * brackets inside strings and comments do not count.
 */
class CssEnclosuresSupporter(private val lexerFactory: () -> Lexer) : MLCompletionEnclosuresSupporterBase() {
  /**
   * Lazy, so definition is only read when the lexer is first needed.
   */
  override val lexer: MLCompletionLexer by lazy {
    CssMLCompletionLexer(definition, lexerFactory)
  }
}

private class CssMLCompletionLexer(enclosures: MLCompletionEnclosuresDefinition, private val lexerFactory: () -> Lexer) :
  MLCompletionLexerAdapter(enclosures) {
  override fun createBaseLexer(): Lexer = lexerFactory()

  override fun onToken(token: IElementType, text: String, offset: Int, collector: LexemesCollector) {
    // An empty token has no first character to test. Block comments are skipped whole, so brackets
    // and quotes inside them never count.
    if (text.isEmpty() || text.startsWith("/*")) return
    val first = text.first()
    when {
      // Only a token that is the single bracket character counts; a longer token that merely
      // begins with one is ignored.
      text.length == 1 && (enclosures.isOpenBracket(first) || enclosures.isCloseBracket(first)) -> collector.bracket(first, offset)
      enclosures.isStringMarker(first) -> {
        // a string token: its opening quote, and its closing one when the string is finished
        collector.stringMarker(first, offset)
        // An unfinished string does not end with its own quote, or is the lone quote, and gets
        // only its opening marker. E.g. "ab" at offset 10 gives markers at 10 and 13.
        if (text.length > 1 && text.last() == first) collector.stringMarker(first, offset + text.length - 1)
      }
    }
  }
}
