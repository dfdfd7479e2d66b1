// Stand-in for the Python plug-in's highlighting lexer: strings (with their prefixes, triple quotes and f-strings),
// comments, names, spaces and single operator signs.
package com.jetbrains.python.lexer

import com.intellij.psi.tree.IElementType
import com.jetbrains.python.PyTokenTypes
import host.TokenListLexer

class PythonHighlightingLexer : TokenListLexer() {
  override fun tokenize(from: Int): List<Token> = buildList {
    var i = from
    while (i < end) {
      val c = buffer[i]
      val prefixEnd = (i until end).firstOrNull { !buffer[it].isLetter() } ?: end
      val prefix = buffer.substring(i, prefixEnd).lowercase()
      val start = i
      when {
        c == '#' -> { i = lineEnd(i); add(Token(start, i, PyTokenTypes.END_OF_LINE_COMMENT)) }
        c == '\n' -> { i++; add(Token(start, i, PyTokenTypes.LINE_BREAK)) }
        c.isWhitespace() -> { while (i < end && buffer[i].isWhitespace() && buffer[i] != '\n') i++; add(Token(start, i, PyTokenTypes.SPACE)) }
        (c == '\'' || c == '"') || (prefix.length <= 2 && prefix.all { it in "rbuf" } && prefixEnd < end && buffer[prefixEnd].let { it == '\'' || it == '"' }) -> {
          val quoteStart = if (c == '\'' || c == '"') i else prefixEnd
          val quote = buffer[quoteStart].toString().repeat(if (buffer.startsWith(buffer[quoteStart].toString().repeat(3), quoteStart)) 3 else 1)
          val bodyStart = quoteStart + quote.length
          val closing = closingQuote(bodyStart, quote)
          val unicode = 'u' in buffer.substring(start, quoteStart).lowercase()
          if ('f' in buffer.substring(start, quoteStart).lowercase()) {
            add(Token(start, bodyStart, PyTokenTypes.FSTRING_START))
            val textEnd = closing ?: if (quote.length == 3) end else lineEnd(bodyStart)
            // The whole body, braces and expressions included, is one FSTRING_TEXT token, where
            // the Python plug-in's lexer splits out the expressions in braces.
            if (textEnd > bodyStart) add(Token(bodyStart, textEnd, PyTokenTypes.FSTRING_TEXT))
            i = textEnd
            if (closing != null) { i = closing + quote.length; add(Token(closing, i, PyTokenTypes.FSTRING_END)) }
          }
          else {
            i = closing?.plus(quote.length) ?: if (quote.length == 3) end else lineEnd(bodyStart)
            val type = when {
              quote.length == 3 -> if (unicode) PyTokenTypes.TRIPLE_QUOTED_UNICODE else PyTokenTypes.TRIPLE_QUOTED_STRING
              else -> if (unicode) PyTokenTypes.SINGLE_QUOTED_UNICODE else PyTokenTypes.SINGLE_QUOTED_STRING
            }
            add(Token(start, i, type))
          }
        }
        // Keywords and numbers come out as IDENTIFIER here, where the Python plug-in's lexer gives
        // them their own token types.
        c.isLetterOrDigit() || c == '_' -> { while (i < end && (buffer[i].isLetterOrDigit() || buffer[i] == '_')) i++; add(Token(start, i, PyTokenTypes.IDENTIFIER)) }
        else -> { i++; add(Token(start, i, PyTokenTypes.OPERATOR)) }
      }
    }
  }

  private fun lineEnd(from: Int): Int = (from until end).firstOrNull { buffer[it] == '\n' } ?: end

  /** Offset of the quote that closes a literal whose body starts at [from]; a single-quoted literal ends at its line. */
  private fun closingQuote(from: Int, quote: String): Int? {
    var i = from
    while (i < end) {
      when {
        buffer[i] == '\\' -> i += 2
        buffer.startsWith(quote, i) -> return i
        quote.length == 1 && buffer[i] == '\n' -> return null
        else -> i++
      }
    }
    return null
  }
}
