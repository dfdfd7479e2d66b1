package com.intellij.jupyter.core.core.api.actions

import com.intellij.jupyter.core.core.impl.actions.NotebookCellsContents
import com.intellij.jupyter.core.jupyter.helper.notebookFileOrNull
import com.intellij.notebooks.visualization.NotebookCellLines.CellType
import com.intellij.openapi.editor.Editor

/** Builds the text of new cells for a notebook editor's document: a marker line and the cell's lines. */
interface NotebookCellLinesEditHelper {
  /** The text of a cell of [cellType] holding [codeLines]; [sourceCodeLanguage] names a marker of its own (e.g. "sql"). */
  fun makeCell(codeLines: String, cellType: CellType, sourceCodeLanguage: String? = null): String?

  /** The text that inserts the copied [contents] as cells at [ordinal]. */
  fun makeInsertedCells(contents: NotebookCellsContents, ordinal: Int): String

  companion object {
    /**
     * Only editors with a notebook file get a helper, and it is always the Jupyter one; every
     * other editor gets null.
     */
    fun getOrNull(editor: Editor): NotebookCellLinesEditHelper? = if (editor.notebookFileOrNull != null) JupyterCellLinesEditHelper else null
  }
}

/** Cells of a Jupyter notebook's document start with "#%%", followed by the type of a non-code cell. */
object JupyterCellLinesEditHelper : NotebookCellLinesEditHelper {
  /**
   * sourceCodeLanguage wins over cellType, so a markdown cell given a language gets that
   * language's marker.
   */
  override fun makeCell(codeLines: String, cellType: CellType, sourceCodeLanguage: String?): String? {
    val suffix = when {
      // For example, "sql" gives the marker line "#%% sql".
      sourceCodeLanguage != null -> " $sourceCodeLanguage"
      cellType == CellType.MARKDOWN -> " md"
      cellType == CellType.RAW -> " raw"
      else -> ""
    }
    // No line break is added after the lines. For example, makeCell("x = 1", MARKDOWN) gives "#%%
    // md\nx = 1".
    return "#%%$suffix\n$codeLines"
  }

  /**
   * The copied text already holds the markers of its cells, so [ordinal] does not change the
   * result.
   */
  override fun makeInsertedCells(contents: NotebookCellsContents, ordinal: Int): String = contents.rawText
}
