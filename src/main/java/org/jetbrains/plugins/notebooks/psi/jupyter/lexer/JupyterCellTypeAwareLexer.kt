/*
 * Classifies the notebook cell being lexed by reacting to tokens from the wrapped _JupyterLexer
 * through NotebookCellTypeAwareLexer hooks. A `#%%` code marker sets the type from its header
 * word, or to the pending CODE_OR_MAGIC state if the word is not recognised. That state is then
 * settled to MAGIC or CODE by the first cell-magic or ANY token.
 */
package org.jetbrains.plugins.notebooks.psi.jupyter.lexer

import org.jetbrains.plugins.notebooks.psi.core.api.psi.NotebookCellType
import org.jetbrains.plugins.notebooks.psi.core.impl.lexer.NotebookCellTypeAwareLexer
import org.jetbrains.plugins.notebooks.psi.jupyter.lang._JupyterLexer
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType
import org.jetbrains.plugins.notebooks.psi.jupyter.psi.JupyterTypes

class JupyterCellTypeAwareLexer : NotebookCellTypeAwareLexer(_JupyterLexer(), JupyterCellType.UNDEFINED) {
  companion object {
    /**
     * Cell magics whose body is not Python; each name gets the `%%` prefix, so "bash" is matched
     * as "%%bash".
     */
    private val NON_PYTHON_LANGUAGE_CELL_MAGICS = listOf(
      "!", "cmd", "bash",
      "html", "HTML", "javascript", "js", "latex",
      "markdown", "perl", "R", "ruby", "script",
      "sh", "sql", "svg", "SVG", "writefile").map { "%%$it" }.toHashSet()

    /**
     * Returns the text after `#%% ` minus one trailing newline, e.g. "#%% sql\n" gives "sql"; null
     * when the marker and its space are absent.
     */
    fun extractHeaderText(wholeHeader: String): String? {
      if (!wholeHeader.startsWith("${JupyterNotebookCellHeader.CELL_MARKER} ")) {
        return null
      }
      val lastPos = if (wholeHeader.last() == '\n') wholeHeader.length - 1 else wholeHeader.length
      // do not forget about the whitespace between `#%%` and everything else
      return wholeHeader.substring(JupyterNotebookCellHeader.CELL_MARKER.length + 1, lastPos)
    }
  }

  /**
   * The state integer is read as a JupyterCellType ordinal, so it must be in range.
   */
  override fun getInitialValue(initialState: Int): NotebookCellType = JupyterCellType.entries[initialState]

  private fun setCellTypeForCellMagic() {
    // Only an undecided cell changes here; once CODE or MAGIC is set, later magics leave it alone.
    if (currentCellType == JupyterCellType.CODE_OR_MAGIC) {
      currentCellType = if (NON_PYTHON_LANGUAGE_CELL_MAGICS.contains(tokenText)) JupyterCellType.MAGIC else JupyterCellType.CODE
    }
  }

  override fun updateCellType() {
    with(tokenType) {
      when {
        this == JupyterTypes.CODE_MARKER -> {
          // Unknown words and a null header (no space after the marker) both give CODE_OR_MAGIC.
          currentCellType = when (extractHeaderText(tokenText)) {
            JupyterNotebookCellHeader.DATA_INPUT_CELL_TOKEN -> JupyterCellType.DATA_INPUT
            JupyterNotebookCellHeader.DATA_WRANGLER_CELL_TOKEN -> JupyterCellType.DATA_WRANGLER
            JupyterNotebookCellHeader.HTML_CELL_TOKEN -> JupyterCellType.HTML
            JupyterNotebookCellHeader.HEADING_CELL_TOKEN -> JupyterCellType.HEADING
            JupyterNotebookCellHeader.SQL_CELL_TOKEN -> JupyterCellType.SQL
            else -> JupyterCellType.CODE_OR_MAGIC
          }
        }
        this == JupyterTypes.MARKDOWN_MARKER -> currentCellType = JupyterCellType.MARKDOWN
        this == JupyterTypes.RAW_MARKER -> currentCellType = JupyterCellType.RAW
        this == JupyterTypes.CELL_MAGIC -> setCellTypeForCellMagic()
        // An ordinary token before any cell magic settles an undecided cell as plain code.
        this == JupyterTypes.ANY
        && currentCellType == JupyterCellType.CODE_OR_MAGIC -> currentCellType = JupyterCellType.CODE
      }
    }
  }
}
