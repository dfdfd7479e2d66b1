package org.jetbrains.plugins.notebooks.psi.jupyter.lang

import com.intellij.lexer.Lexer
import com.intellij.psi.tree.IElementType
import org.jetbrains.plugins.notebooks.psi.jupyter.lexer.JupyterNotebookCellHeader
import org.jetbrains.plugins.notebooks.psi.jupyter.psi.JupyterTypes

/**
 * The notebook text lexer. At a line start: a "#%%" line is a cell marker (markdown, raw or code by its header), a
 * "%%name" is a cell magic; the rest of each line is [JupyterTypes.ANY]. Marker and text tokens take their line break.
 */
class _JupyterLexer : Lexer() {
  private var buffer: CharSequence = ""
  private var end = 0
  private var start = 0
  private var next = 0
  private var type: IElementType? = null

  /**
   * initialState is ignored; lexing starts from startOffset and the first token is read at once.
   */
  override fun start(buffer: CharSequence, startOffset: Int, endOffset: Int, initialState: Int) {
    this.buffer = buffer
    end = endOffset
    next = startOffset
    advance()
  }

  /**
   * Always 0: a token depends only on the buffer, so lexing can restart at any token start.
   */
  override val state: Int get() = 0
  override val tokenType: IElementType? get() = type
  override val tokenStart: Int get() = start
  override val tokenEnd: Int get() = next
  override val bufferSequence: CharSequence get() = buffer
  override val bufferEnd: Int get() = end

  override fun advance() {
    start = next
    // A null type ends the token stream.
    if (start >= end) {
      type = null
      return
    }
    // Only offset 0 or a char after '\n' counts; with startOffset inside a line, the char before
    // it still decides.
    val atLineStart = start == 0 || buffer[start - 1] == '\n'
    val lineEnd = lineEnd(start)
    when {
      atLineStart && buffer.startsWith(JupyterNotebookCellHeader.CELL_MARKER, start) -> {
        val header = buffer.subSequence(start, lineEnd).toString()
        // The line break is trimmed before comparing, so "#%% md\n" and "#%% md\r\n" are both
        // markdown markers; any other header, e.g. "#%% sql", makes a code marker.
        type = when (header.trimEnd('\n', '\r')) {
          JupyterNotebookCellHeader.CELL_MARKER + JupyterNotebookCellHeader.MARKDOWN_CELL_SUFFIX -> JupyterTypes.MARKDOWN_MARKER
          JupyterNotebookCellHeader.CELL_MARKER + JupyterNotebookCellHeader.RAW_CELL_SUFFIX -> JupyterTypes.RAW_MARKER
          else -> JupyterTypes.CODE_MARKER
        }
        // The marker token takes the whole line, its break included.
        next = lineEnd
      }
      // A name char must follow "%%" inside the range; "%%" alone or "%% x" becomes ANY.
      atLineStart && buffer.startsWith("%%", start) && start + 2 < end && isMagicNameChar(buffer[start + 2]) -> {
        var i = start + 2
        // A '!' name is that one char; any other name runs over letters, digits and '_'. E.g.
        // "%%bash -c\n" gives "%%bash", then " -c\n" as ANY, since it is not at a line start.
        if (buffer[i] == '!') i++ else while (i < end && (buffer[i].isLetterOrDigit() || buffer[i] == '_')) i++
        type = JupyterTypes.CELL_MAGIC
        next = i
      }
      else -> {
        type = JupyterTypes.ANY
        next = lineEnd
      }
    }
  }

  private fun isMagicNameChar(c: Char) = c == '!' || c.isLetter() || c == '_'

  /** The offset after the line break of the line holding [from], or the end. */
  private fun lineEnd(from: Int): Int {
    var i = from
    // Only '\n' ends a line; a '\r' before it stays in the token.
    while (i < end && buffer[i] != '\n') i++
    return if (i < end) i + 1 else i
  }
}
