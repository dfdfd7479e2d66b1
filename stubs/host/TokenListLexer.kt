// Base of the stand-in lexers of other plug-ins: splits the buffer into tokens when it starts, then walks them.
package host

import com.intellij.lexer.Lexer
import com.intellij.psi.tree.IElementType

/**
 * Tokenizes the whole range once in start through the subclass's tokenize, then advance walks that
 * list; state is always 0 and initialState is ignored.
 */
abstract class TokenListLexer : Lexer() {
  protected class Token(val start: Int, val end: Int, val type: IElementType)

  protected var buffer: CharSequence = ""
    private set
  protected var end = 0
    private set
  private var tokens: List<Token> = emptyList()
  private var index = 0

  override fun start(buffer: CharSequence, startOffset: Int, endOffset: Int, initialState: Int) {
    this.buffer = buffer; end = endOffset; index = 0; tokens = tokenize(startOffset)
  }

  override val state: Int get() = 0
  override val tokenType: IElementType? get() = tokens.getOrNull(index)?.type
  override val tokenStart: Int get() = tokens[index].start
  override val tokenEnd: Int get() = tokens[index].end
  override fun advance() { index++ }
  override val bufferSequence: CharSequence get() = buffer
  override val bufferEnd: Int get() = end

  protected abstract fun tokenize(from: Int): List<Token>
}
