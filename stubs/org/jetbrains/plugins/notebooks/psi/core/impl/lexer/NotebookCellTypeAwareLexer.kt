// Stand-in for the notebook PSI layer's cell-type aware lexer: wraps a notebook lexer and keeps the type of the cell
// its current token is in; the lexer state is that type's ordinal.
package org.jetbrains.plugins.notebooks.psi.core.impl.lexer

import com.intellij.lexer.Lexer
import com.intellij.psi.tree.IElementType
import org.jetbrains.plugins.notebooks.psi.core.api.psi.NotebookCellType

abstract class NotebookCellTypeAwareLexer(private val delegate: Lexer, private val defaultCellType: NotebookCellType) : Lexer() {
  /** The type of the cell the current token is in. */
  protected var currentCellType: NotebookCellType = defaultCellType

  /** The cell type that a restart in [initialState] continues with. */
  protected abstract fun getInitialValue(initialState: Int): NotebookCellType

  /** Called on each token: decides the cell type from it. */
  protected abstract fun updateCellType()

  val cellType: NotebookCellType get() = currentCellType

  override fun start(buffer: CharSequence, startOffset: Int, endOffset: Int, initialState: Int) {
    delegate.start(buffer, startOffset, endOffset, 0)
    // The start of the text is before any cell; elsewhere the state carries the cell's type.
    currentCellType = if (startOffset == 0) defaultCellType else getInitialValue(initialState)
    if (tokenType != null) updateCellType()
  }

  override fun advance() {
    delegate.advance()
    if (tokenType != null) updateCellType()
  }

  override val state: Int get() = currentCellType.getOrdinal()
  override val tokenType: IElementType? get() = delegate.tokenType
  override val tokenStart: Int get() = delegate.tokenStart
  override val tokenEnd: Int get() = delegate.tokenEnd
  override val bufferSequence: CharSequence get() = delegate.bufferSequence
  override val bufferEnd: Int get() = delegate.bufferEnd
}
