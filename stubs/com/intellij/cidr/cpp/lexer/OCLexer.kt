// Stand-in for the C/C++ plug-in's lexer: brackets, string and character literals (with their prefixes and raw strings),
// identifiers, white space and other signs, reported in the token types of the given provider.
package com.intellij.cidr.cpp.lexer

import com.intellij.psi.tree.IElementType
import com.jetbrains.cidr.lang.CLanguageKind
import com.jetbrains.rider.cpp.fileType.lexer.CppTokenTypes
import host.TokenListLexer

class CidrLexerSettings private constructor(val tokenTypeProvider: Any, val kind: CLanguageKind, val msvcExtensions: Boolean) {
  class Builder(private val tokenTypeProvider: Any, private val kind: CLanguageKind) {
    private var msvc = false
    fun allowRiderMsvcExtensions(): Builder = apply { msvc = true }
    fun build(): CidrLexerSettings = CidrLexerSettings(tokenTypeProvider, kind, msvc)
  }

  companion object {
    @JvmStatic fun forLanguage(tokenTypeProvider: Any, kind: CLanguageKind): Builder = Builder(tokenTypeProvider, kind)
  }
}

/**
 * This stub never reads the settings' provider, language kind or MSVC flag: tokens always come
 * from CppTokenTypes. Keywords and numbers come out as IDENTIFIER, and comments and operators as
 * one OTHER per character, unlike the C/C++ plug-in's full lexer.
 */
class OCLexer(val settings: CidrLexerSettings) : TokenListLexer() {
  private val brackets = mapOf('(' to CppTokenTypes.LPAR, ')' to CppTokenTypes.RPAR, '[' to CppTokenTypes.LBRACKET,
                               ']' to CppTokenTypes.RBRACKET, '{' to CppTokenTypes.LBRACE, '}' to CppTokenTypes.RBRACE)

  override fun tokenize(from: Int): List<Token> = buildList {
    var i = from
    while (i < end) {
      val start = i
      val c = buffer[i]
      val prefix = Regex("^(u8|u|U|L)?R?(?=[\"'])").find(buffer.subSequence(i, end))?.value
      when {
        c in brackets -> { i++; add(Token(start, i, brackets.getValue(c))) }
        c.isWhitespace() -> { while (i < end && buffer[i].isWhitespace()) i++; add(Token(start, i, CppTokenTypes.WHITE_SPACE)) }
        prefix != null -> {
          val q = i + prefix.length
          val raw = prefix.endsWith("R") && buffer[q] == '"'
          if (raw) {
            val delimiter = buffer.subSequence(q + 1, end).takeWhile { it != '(' && it != '"' && it != '\n' }
            val close = buffer.indexOf(")$delimiter\"", q + 1)
            i = if (close < 0) end else close + delimiter.length + 2
            add(Token(start, i, if (close < 0) CppTokenTypes.WRONG_RAW_STRING_LITERAL else CppTokenTypes.RAW_STRING_LITERAL))
          }
          else {
            i = q + 1
            while (i < end && buffer[i] != buffer[q] && buffer[i] != '\n') i += if (buffer[i] == '\\') 2 else 1
            if (i < end && buffer[i] == buffer[q]) i++
            i = minOf(i, end)
            add(Token(start, i, if (buffer[q] == '"') CppTokenTypes.STRING_LITERAL else CppTokenTypes.CHARACTER_LITERAL))
          }
        }
        c.isLetterOrDigit() || c == '_' -> { while (i < end && (buffer[i].isLetterOrDigit() || buffer[i] == '_')) i++; add(Token(start, i, CppTokenTypes.IDENTIFIER)) }
        else -> { i++; add(Token(start, i, CppTokenTypes.OTHER)) }
      }
    }
  }
}
