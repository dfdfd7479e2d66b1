/*
 * Turns C++ source into lexemes for enclosure post-processing, with the C/C++ lexer and Rider MSVC
 * extensions as its base. In onToken, bracket tokens are reported by their first character and
 * string and character literals by their quote positions. Other text is reported only when it
 * looks like a special token.
 */
package com.intellij.ml.inline.completion.rider.cpp

import com.intellij.cidr.cpp.lexer.CidrLexerSettings
import com.intellij.cidr.cpp.lexer.OCLexer
import com.intellij.lexer.Lexer
import com.intellij.ml.inline.completion.impl.postprocessing.enclosure.MLCompletionEnclosuresDefinition
import com.intellij.ml.inline.completion.impl.postprocessing.enclosure.MLCompletionLexerAdapter
import com.intellij.psi.tree.IElementType
import com.intellij.psi.tree.TokenSet
import com.jetbrains.cidr.lang.CLanguageKind
import com.jetbrains.rider.cpp.fileType.lexer.CppTokenTypeProvider
import com.jetbrains.rider.cpp.fileType.lexer.CppTokenTypes

class CppMLCompletionLexer(enclosuresDefinition: MLCompletionEnclosuresDefinition) : MLCompletionLexerAdapter(enclosuresDefinition) {
  private val bracketsSet = TokenSet.create(
    CppTokenTypes.LBRACKET, CppTokenTypes.RBRACKET,
    CppTokenTypes.LBRACE, CppTokenTypes.RBRACE,
    CppTokenTypes.LPAR, CppTokenTypes.RPAR,
  )

  override fun createBaseLexer(): Lexer =
    OCLexer(CidrLexerSettings.forLanguage(CppTokenTypeProvider, CLanguageKind.CPP).allowRiderMsvcExtensions().build())

  override fun onToken(token: IElementType, text: String, offset: Int, collector: MLCompletionLexerAdapter.LexemesCollector) {
    // Guards the first() and last() calls below.
    if (text.isEmpty()) return

    if (token in bracketsSet) {
      collector.bracket(text.first(), offset)
      return
    }
    when (token) {
      CppTokenTypes.STRING_LITERAL, CppTokenTypes.CHARACTER_LITERAL, CppTokenTypes.RAW_STRING_LITERAL, CppTokenTypes.WRONG_RAW_STRING_LITERAL -> {
        // Characters before the quote, such as a prefix, are skipped; if no character is a string
        // marker for the definition, the literal is ignored.
        val quoteIndex = text.indexOfFirst { enclosures.isStringMarker(it) }
        if (quoteIndex == -1) return

        val quote = text[quoteIndex]
        // For L"ab" at offset 10, quoteIndex is 1, so the opening marker sits at 11 with start
        // text L" and the closing one at 13.
        val startQuote = text.substring(0, quoteIndex + 1)
        collector.stringMarker(quote, offset + quoteIndex, startQuote)

        // A token holding only the quote reports one marker, so the same character is not counted
        // as both opening and closing.
        if (quoteIndex + 1 == text.length) return
        if (quote == text.last()) {
          collector.stringMarker(quote, offset + text.length - 1)
        }
      }
      else -> if (text.seemsLikeSpecialToken()) {
        collector.special(text, offset)
      }
    }
  }
}
