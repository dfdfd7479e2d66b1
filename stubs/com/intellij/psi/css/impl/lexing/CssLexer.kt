// Stand-in for the CSS plug-in's lexer: comments, strings, names, numbers, white space and single punctuation characters.
package com.intellij.psi.css.impl.lexing

import com.intellij.lang.css.CSSLanguage
import com.intellij.psi.tree.IElementType
import host.TokenListLexer

open class CssLexer : TokenListLexer() {
  override fun tokenize(from: Int): List<Token> = buildList {
    var i = from
    while (i < end) {
      val start = i
      val c = buffer[i]
      // Only five token kinds come out here, so numbers, hashes and names all become one
      // identifier token; the plug-in's lexer gives these separate types, such as its number
      // token.
      val type = when {
        buffer.startsWith("/*", i) -> { i = buffer.indexOf("*/", i + 2).let { if (it < 0 || it >= end) end else it + 2 }; COMMENT }
        c == '"' || c == '\'' -> {
          i++
          while (i < end && buffer[i] != c && buffer[i] != '\n') i += if (buffer[i] == '\\') 2 else 1
          if (i < end && buffer[i] == c) i++
          STRING
        }
        c.isWhitespace() -> { while (i < end && buffer[i].isWhitespace()) i++; WHITE_SPACE }
        c.isLetterOrDigit() || c == '-' || c == '_' -> { while (i < end && (buffer[i].isLetterOrDigit() || buffer[i] in "-_.%")) i++; IDENTIFIER }
        else -> { i++; PUNCTUATION }
      }
      add(Token(start, minOf(i, end), type))
    }
  }

  companion object {
    val COMMENT = IElementType("CSS_COMMENT", CSSLanguage.INSTANCE)
    val STRING = IElementType("CSS_STRING", CSSLanguage.INSTANCE)
    val WHITE_SPACE = IElementType("WHITE_SPACE", CSSLanguage.INSTANCE)
    val IDENTIFIER = IElementType("CSS_IDENT", CSSLanguage.INSTANCE)
    val PUNCTUATION = IElementType("CSS_PUNCTUATION", CSSLanguage.INSTANCE)
  }
}
