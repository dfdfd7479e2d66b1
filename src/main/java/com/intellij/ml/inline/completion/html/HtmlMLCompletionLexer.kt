/*
 * Maps HTML tokens to the bracket and quote lexemes used for enclosure tracking in completion
 * postprocessing. An HtmlLexer tokenizes the text, and each token passes through onToken. Tag
 * delimiters become bracket lexemes, and quote characters that delimit attribute values become
 * string markers. Brackets are recorded only while the collector reports a Global location, so
 * brackets inside string literals or templates are skipped. getLexingResult pairs the collected
 * lexemes with the lexer's buffer text.
 */
package com.intellij.ml.inline.completion.html

import com.intellij.lexer.HtmlLexer
import com.intellij.lexer.Lexer
import com.intellij.ml.inline.completion.impl.postprocessing.enclosure.MLCompletionEnclosuresDefinition
import com.intellij.ml.inline.completion.impl.postprocessing.enclosure.MLCompletionLexeme
import com.intellij.ml.inline.completion.impl.postprocessing.enclosure.MLCompletionLexer
import com.intellij.ml.inline.completion.impl.postprocessing.enclosure.MLCompletionLexerAdapter
import com.intellij.psi.tree.IElementType
import com.intellij.psi.tree.TokenSet
import com.intellij.psi.xml.XmlTokenType

class HtmlMLCompletionLexer(enclosures: MLCompletionEnclosuresDefinition) : MLCompletionLexerAdapter(enclosures) {

  /**
   * Token types treated as angle brackets; the two-character "</" and "/>" tokens are reduced to a
   * single bracket character in collectBracket.
   */
  private val bracketsSet = TokenSet.create(
    XmlTokenType.XML_TAG_END,
    XmlTokenType.XML_START_TAG_START,
    XmlTokenType.XML_END_TAG_START,
    XmlTokenType.XML_EMPTY_ELEMENT_END
  )

  override fun createBaseLexer(): Lexer {
    return HtmlLexer()
  }

  override fun getLexingResult(lexemes: List<MLCompletionLexeme>, lexer: Lexer): MLCompletionLexer.LexingResult {
    val context = MLCompletionLexer.LexingContext(lexer.bufferSequence)
    return MLCompletionLexer.LexingResult(lexemes, context)
  }

  override fun onToken(token: IElementType, text: String, offset: Int, collector: LexemesCollector) {
    // Empty tokens carry nothing to record, and the check in collectBracket relies on this early
    // return.
    if (text.isEmpty()) return
    if (token in bracketsSet) {
      onBracketToken(token, text, offset, collector)
    }
    else if (text == "<" && token == XmlTokenType.XML_DATA_CHARACTERS) {
      onBracketToken(token, text, offset, collector)
    }
    else {
      findStringMarkers(token, text, offset, collector)
    }
  }

  private fun onBracketToken(token: IElementType, text: String, offset: Int, collector: LexemesCollector) {
    when (collector.currentLocation) {
      is Location.Global -> {
        collectBracket(token, text, offset, collector)
      }
      is Location.StringTemplate, is Location.StringLiteral -> {
        // skip brackets in string templates and literals
      }
    }
  }

  private fun collectBracket(token: IElementType, text: String, offset: Int, collector: LexemesCollector) {
    check(text.isNotEmpty())
    when {
      // For example, "</" at offset 10 records '<' at 10, while "/>" at offset 20 records '>' at
      // 21, where the '>' character sits. Single-character text such as "<" or ">" is used as is,
      // and other multi-character text records nothing.
      token == XmlTokenType.XML_END_TAG_START -> if (text == "</") collector.bracket('<', offset)
      token == XmlTokenType.XML_EMPTY_ELEMENT_END -> if (text == "/>") collector.bracket('>', offset + 1)
      text.length == 1 -> collector.bracket(text.first(), offset)
      else -> return
    }
  }

  private fun findStringMarkers(token: IElementType, text: String, offset: Int, collector: LexemesCollector) {
    // Only a single or double quote delimiting an attribute value becomes a string marker; all
    // other tokens are ignored.
    if ((token == XmlTokenType.XML_ATTRIBUTE_VALUE_START_DELIMITER ||
         token == XmlTokenType.XML_ATTRIBUTE_VALUE_END_DELIMITER) &&
        (text == "'" || text == "\"")) {
      collector.stringMarker(text.first(), offset)
    }
  }
}
