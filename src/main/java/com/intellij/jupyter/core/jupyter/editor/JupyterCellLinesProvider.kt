package com.intellij.jupyter.core.jupyter.editor

import com.intellij.notebooks.visualization.NotebookCellLines
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

/** The cell lines of a notebook editor, whose "#%%" markers say each cell's Jupyter type. */
object JupyterCellLinesProvider {
  object Util {
    /** The Jupyter type of a cell from its marker: "#%% md" markdown, "#%% raw" raw, "#%% data_input" a data-input cell, else code. */
    fun getJupyterCellType(interval: NotebookCellLines.Interval): JupyterCellType = when (interval.type) {
      NotebookCellLines.CellType.MARKDOWN -> JupyterCellType.MARKDOWN
      NotebookCellLines.CellType.RAW -> JupyterCellType.RAW
      // Only code cells are told apart by marker: "data_input" and "sql"; any other marker, or
      // none, is plain code.
      NotebookCellLines.CellType.CODE -> when (interval.marker) {
        "data_input" -> JupyterCellType.DATA_INPUT
        "sql" -> JupyterCellType.SQL
        else -> JupyterCellType.CODE
      }
    }
  }
}
