/*
 * Turns JavaScript-dialect lexer tokens into enclosure lexemes (brackets, string markers,
 * string-template boundaries and special tokens) for the ML completion postprocessing, passing
 * each to a LexemesCollector. onToken handles one token at a time: bracket tokens go through
 * onBracketToken, which uses the collector's current location to tell template braces from plain
 * ones. Other tokens are matched by type to record opening and closing quote or slash positions.
 * When any angle-bracket lexeme was collected, getLexingResult returns the lexer's buffer along
 * with the lexemes.
 */
package com.intellij.ml.inline.completion.js.utils

import com.intellij.lang.javascript.JSTokenTypes
import com.intellij.lexer.Lexer
import com.intellij.ml.inline.completion.impl.postprocessing.enclosure.MLCompletionEnclosuresDefinition
import com.intellij.ml.inline.completion.impl.postprocessing.enclosure.MLCompletionLexeme
import com.intellij.ml.inline.completion.impl.postprocessing.enclosure.MLCompletionLexer
import com.intellij.ml.inline.completion.impl.postprocessing.enclosure.MLCompletionLexerAdapter
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolder
import com.intellij.psi.tree.IElementType
import com.intellij.psi.tree.TokenSet
import com.intellij.psi.xml.XmlTokenType

abstract class JSDialectMLCompletionLexerBase(enclosuresDefinition: MLCompletionEnclosuresDefinition) :
  MLCompletionLexerAdapter(enclosuresDefinition) {

  override fun onToken(
    token: IElementType,
    text: String,
    offset: Int,
    collector: LexemesCollector,
  ) {
    // Later branches call first() on the text, so an empty token is dropped here.
    if (text.isEmpty()) {
      return
    }

    if (token in bracketsSet) {
      onBracketToken(token, text, offset, collector)
    }
    else {
      when (token) {
        JSTokenTypes.STRING_LITERAL -> {
          // The first character is the opening quote, and the last is also recorded when it
          // matches, so 'ab' at offset 10 gives markers at 10 and 13, while a lone ' gives only
          // the one at 10.
          val marker = text.first()
          if (enclosures.isStringMarker(marker)) {
            collector.stringMarker(marker, offset)

            if (text.last() == marker && text.length > 1) {
              collector.stringMarker(marker, offset + text.length - 1)
            }
          }
        }
        JSTokenTypes.BACKQUOTE -> {
          if (enclosures.isStringMarker(text.first())) {
            collector.stringMarker(text.first(), offset)
          }
        }
        JSTokenTypes.REGEXP_LITERAL -> {
          val slash = text.first()
          if (enclosures.isStringMarker(slash)) {
            collector.stringMarker(slash, offset)

            // The last slash counts as closing only if it is not the opening one, only letters
            // (flags) follow it, and an even number of backslashes precede it; for /a\/ the slash
            // at index 3 has one backslash before it, so no closing marker is recorded.
            val closingSlashOffset = text.lastIndexOf(slash)
            if (closingSlashOffset > 0) {
              val actuallyClosing = (closingSlashOffset + 1 until text.length).all { index -> text[index].isLetter() }
              val isEscaped = generateSequence(closingSlashOffset - 1) { index ->
                (index - 1).takeIf { it >= 0 }
              }
                .takeWhile { index -> text[index] == '\\' }
                .count() % 2 == 1
              if (actuallyClosing && !isEscaped) {
                collector.stringMarker(slash, offset + closingSlashOffset)
              }
            }
          }
        }
        XmlTokenType.XML_ATTRIBUTE_VALUE_START_DELIMITER, XmlTokenType.XML_ATTRIBUTE_VALUE_END_DELIMITER -> {
          if (text == "'" || text == "\"") {
            collector.stringMarker(text.first(), offset)
          }
        }
        else -> {
          if (text.seemsLikeSpecialToken()) {
            collector.special(text, offset)
          }
          else {
            // A lone < or > outside a string literal is recorded as special rather than as a
            // bracket; getLexingResult checks for these lexemes.
            if (collector.currentLocation !is Location.StringLiteral && isAngleBracket(text)) {
              collector.special(text, offset)
            }
          }
        }
      }
    }
  }

  /**
   * Any angle-bracket lexeme makes the result carry a LexingContext built from the lexer's buffer
   * sequence; otherwise the parent's default result is used.
   */
  override fun getLexingResult(lexemes: List<MLCompletionLexeme>, lexer: Lexer): MLCompletionLexer.LexingResult {
    return if (lexemes.any { isAngleBracket(it.text) }) {
      val bufferSequence = lexer.bufferSequence
      MLCompletionLexer.LexingResult(lexemes, MLCompletionLexer.LexingContext(bufferSequence))
    }
    else {
      super.getLexingResult(lexemes, lexer)
    }
  }

  private fun onBracketToken(
    token: IElementType,
    text: String,
    offset: Int,
    collector: LexemesCollector,
  ) = when (val currentLocation = collector.currentLocation) {
    is Location.StringLiteral -> {
      // A brace inside a string literal opens a template, and the nesting counter starts at 0 on
      // the data of the location the collector holds after the marker is recorded.
      if (token == JSTokenTypes.LBRACE) {
        collector.stringTemplate('{', offset, "\${")
        collector.currentLocation.data.putUserData(BRACES_CNT_KEY, 0)
      }
      Unit
    }
    is Location.StringTemplate -> when (token) {
      JSTokenTypes.LBRACE -> {
        collector.currentLocation.data.update(BRACES_CNT_KEY) { (it ?: 0) + 1 }
        collector.bracket('{', offset)
      }
      JSTokenTypes.RBRACE -> {
        // Nested braces raise and lower the counter, so in ${ {a} } the inner pair moves it 1 then
        // 0 and is recorded as brackets, while the final } reaches -1 and closes the template.
        val currentBalance = collector.currentLocation.data.update(BRACES_CNT_KEY) { (it ?: 0) - 1 }

        if (currentBalance == -1) {
          collector.stringTemplate('}', offset)
        }
        else {
          collector.bracket('}', offset)
        }
      }
      else -> {
        collectBracket(token, text, offset, collector)
      }
    }
    is Location.Global -> {
      collectBracket(token, text, offset, collector)
    }
  }

  /**
   * Compound XML tag tokens map to one bracket character: </ records < at its start and /> records
   * > at offset + 1, where the > sits; other tokens are recorded only when they are a single
   * character.
   */
  private fun collectBracket(token: IElementType, text: String, offset: Int, collector: LexemesCollector) {
    check(text.isNotEmpty())
    when (token) {
      JSTokenTypes.XML_END_TAG_START -> if (text == "</") {
        collector.bracket('<', offset)
      }
      JSTokenTypes.XML_EMPTY_TAG_END -> if (text == "/>") {
        collector.bracket('>', offset + 1)
      }
      else -> if (text.length == 1) {
        collector.bracket(text[0], offset)
      }
    }
  }

  private fun isAngleBracket(s: String) = s == "<" || s == ">"

  /**
   * Passes the stored value (null if unset) to the function, stores the result and returns it.
   */
  private fun UserDataHolder.update(key: Key<Int>, value: (Int?) -> Int) = value(getUserData(key)).also { putUserData(key, it) }

  private val bracketsSet = TokenSet.create(
    JSTokenTypes.LPAR, JSTokenTypes.RPAR,
    JSTokenTypes.LBRACKET, JSTokenTypes.RBRACKET,
    JSTokenTypes.LBRACE, JSTokenTypes.RBRACE,
    JSTokenTypes.XML_LBRACE, JSTokenTypes.XML_RBRACE,
    JSTokenTypes.XML_START_TAG_START, JSTokenTypes.XML_TAG_END,
    JSTokenTypes.XML_END_TAG_START, JSTokenTypes.XML_EMPTY_TAG_END,
  )

  companion object {
    private val BRACES_CNT_KEY = Key<Int>("full.line.js.lexer.braces.cnt")
  }
}
