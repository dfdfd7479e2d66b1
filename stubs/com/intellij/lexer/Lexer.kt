// Stand-in for the IDE's Lexer: walks tokens of a character sequence.
package com.intellij.lexer

import com.intellij.psi.tree.IElementType

/**
 * Unlike the IDE's Lexer, this stub has no getCurrentPosition or restore.
 */
abstract class Lexer {
  abstract fun start(buffer: CharSequence, startOffset: Int, endOffset: Int, initialState: Int)
  fun start(buffer: CharSequence, startOffset: Int, endOffset: Int) = start(buffer, startOffset, endOffset, 0)
  fun start(buffer: CharSequence) = start(buffer, 0, buffer.length, 0)
  abstract val state: Int
  abstract val tokenType: IElementType?
  abstract val tokenStart: Int
  abstract val tokenEnd: Int
  abstract fun advance()
  abstract val bufferSequence: CharSequence
  abstract val bufferEnd: Int
  val tokenText: String get() = bufferSequence.subSequence(tokenStart, tokenEnd).toString()
}
