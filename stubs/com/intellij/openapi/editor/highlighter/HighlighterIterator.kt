// Stand-in for the IDE's editor highlighter iterator: walks the lexer tokens of a document, positioned at an offset.
package com.intellij.openapi.editor.highlighter

import com.intellij.lexer.Lexer
import com.intellij.psi.tree.IElementType

interface HighlighterIterator {
  val start: Int
  val end: Int
  val tokenType: IElementType?
  fun advance()
  fun retreat()
  fun atEnd(): Boolean
}

/** The iterator of an editor highlighter built on [lexer] over [text], at the token that holds [offset]. */
class LexerHighlighterIterator(lexer: Lexer, text: CharSequence, offset: Int) : HighlighterIterator {
  private class Token(val start: Int, val end: Int, val type: IElementType)

  private val tokens: List<Token> = buildList {
    lexer.start(text)
    while (lexer.tokenType != null) {
      add(Token(lexer.tokenStart, lexer.tokenEnd, lexer.tokenType!!))
      lexer.advance()
    }
  }
  private var index = tokens.indexOfFirst { offset < it.end }.let { if (it < 0) tokens.size else it }

  override val start: Int get() = tokens[index].start
  override val end: Int get() = tokens[index].end
  override val tokenType: IElementType? get() = tokens.getOrNull(index)?.type
  override fun advance() { index++ }
  override fun retreat() { index-- }
  override fun atEnd(): Boolean = index !in tokens.indices
}
