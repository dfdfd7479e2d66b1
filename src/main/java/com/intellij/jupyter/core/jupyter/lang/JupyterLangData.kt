/*
 * Maps a Jupyter cell type to the cell-lines type and the language in which the cell's text is
 * edited, for one notebook file.
 */
package com.intellij.jupyter.core.jupyter.lang

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.lang.Language
import com.intellij.notebooks.visualization.NotebookCellLines
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

/** A kind of notebook cell: its Jupyter cell type, the cell lines' type and the language its text is in. */
data class JupyterLangData(val jupyterCellType: JupyterCellType, val cellType: NotebookCellLines.CellType, val language: Language?) {
  companion object {
    /**
     * Gives null for any type not listed. Markdown and SQL are looked up by language id, so their
     * language is null when no such language is registered.
     */
    fun getDataByJupyterCellType(notebookFile: BackedNotebookVirtualFile, type: JupyterCellType): JupyterLangData? = when (type) {
      JupyterCellType.MARKDOWN -> JupyterLangData(type, NotebookCellLines.CellType.MARKDOWN, Language.findLanguageByID("Markdown"))
      JupyterCellType.RAW -> JupyterLangData(type, NotebookCellLines.CellType.RAW, null)
      JupyterCellType.SQL -> JupyterLangData(type, NotebookCellLines.CellType.CODE, Language.findLanguageByID("SQL"))
      // Data-input cells are treated as code in the notebook's own language.
      JupyterCellType.CODE, JupyterCellType.DATA_INPUT -> JupyterLangData(type, NotebookCellLines.CellType.CODE, notebookFile.notebook.language)
      else -> null
    }
  }
}
