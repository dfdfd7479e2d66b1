// Stand-in for the XML plug-in's HTML lexer: tags with their names and attributes (quoted values with their delimiters),
// comments and text, in the XML token types.
package com.intellij.lexer

import com.intellij.psi.tree.IElementType
import com.intellij.psi.xml.XmlTokenType
import host.TokenListLexer

open class HtmlLexer : TokenListLexer() {
  override fun tokenize(from: Int): List<Token> = buildList {
    var i = from
    fun add(start: Int, type: IElementType) { if (i > start) add(Token(start, i, type)) }
    while (i < end) {
      val start = i
      when {
        // Unlike the IDE's HtmlLexer, which splits a comment into XML_COMMENT_START,
        // XML_COMMENT_CHARACTERS and XML_COMMENT_END, this stub gives the whole comment,
        // delimiters included, as one XML_COMMENT_CHARACTERS token.
        buffer.startsWith("<!--", i) -> { i = buffer.indexOf("-->", i).let { if (it < 0) end else it + 3 }; add(start, XmlTokenType.XML_COMMENT_CHARACTERS) }
        // Here `<!DOCTYPE` starts no tag and falls into data characters, where the IDE's lexer
        // gives XML_DOCTYPE_START.
        buffer[i] == '<' && i + 1 < end && (buffer[i + 1].isLetter() || buffer[i + 1] == '/') -> {
          val closing = buffer[i + 1] == '/'
          i += if (closing) 2 else 1
          add(start, if (closing) XmlTokenType.XML_END_TAG_START else XmlTokenType.XML_START_TAG_START)
          i = tag(i, this)
        }
        else -> {
          i++
          while (i < end && buffer[i] != '<') i++
          add(start, XmlTokenType.XML_DATA_CHARACTERS)
        }
      }
    }
  }

  /** The inside of a tag from its name to `>` or `/>`; returns the offset after it. */
  private fun tag(from: Int, out: MutableList<Token>): Int {
    var i = from
    var nameRead = false
    while (i < end) {
      val start = i
      val c = buffer[i]
      when {
        c == '>' -> { out += Token(i, i + 1, XmlTokenType.XML_TAG_END); return i + 1 }
        c == '/' && i + 1 < end && buffer[i + 1] == '>' -> { out += Token(i, i + 2, XmlTokenType.XML_EMPTY_ELEMENT_END); return i + 2 }
        c == '<' -> return i
        c.isWhitespace() -> { while (i < end && buffer[i].isWhitespace()) i++; out += Token(start, i, XmlTokenType.XML_WHITE_SPACE) }
        c == '=' -> { i++; out += Token(start, i, XmlTokenType.XML_EQ) }
        c == '"' || c == '\'' -> {
          out += Token(i, i + 1, XmlTokenType.XML_ATTRIBUTE_VALUE_START_DELIMITER)
          i++
          val valueStart = i
          while (i < end && buffer[i] != c && buffer[i] != '\n') i++
          if (i > valueStart) out += Token(valueStart, i, XmlTokenType.XML_ATTRIBUTE_VALUE_TOKEN)
          if (i < end && buffer[i] == c) { out += Token(i, i + 1, XmlTokenType.XML_ATTRIBUTE_VALUE_END_DELIMITER); i++ }
        }
        else -> {
          while (i < end && !buffer[i].isWhitespace() && buffer[i] !in "=>\"'<" && !(buffer[i] == '/' && i + 1 < end && buffer[i + 1] == '>')) i++
          if (i == start) i++
          out += Token(start, i, if (nameRead) XmlTokenType.XML_NAME else XmlTokenType.XML_TAG_NAME)
          nameRead = true
        }
      }
    }
    return i
  }
}
