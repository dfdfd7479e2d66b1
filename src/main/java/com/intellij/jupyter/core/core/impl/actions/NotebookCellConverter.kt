package com.intellij.jupyter.core.core.impl.actions

import com.intellij.jupyter.core.core.api.actions.NotebookCellLinesEditHelper
import com.intellij.jupyter.core.jupyter.lang.JupyterLangData
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookCellSelectionModel
import com.intellij.notebooks.visualization.getContentText
import com.intellij.openapi.command.undo.UndoManager
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.extensions.ExtensionPointName

/** A cell of [editor] to be made a cell of [newType]. */
class NotebookCellConverterTask(
  val editor: EditorImpl,
  val interval: NotebookCellLines.Interval,
  val cellLines: NotebookCellLines,
  val newType: JupyterLangData,
  val editHelper: NotebookCellLinesEditHelper,
)

/** Converts cells between kinds where a plain change of the marker is not enough (registered under com.intellij.jupyter.cellConverter). */
interface NotebookCellConverter {
  /** Whether it converted the task's cell. */
  fun convertCell(task: NotebookCellConverterTask): Boolean

  /**
   * Delegates to the companion, so converters can call it without qualification.
   */
  fun replaceCellWithUndoSupport(editor: EditorImpl, cellText: String, interval: NotebookCellLines.Interval,
                                 cellLines: NotebookCellLines): List<NotebookCellLines.Interval> =
    Companion.replaceCellWithUndoSupport(editor, cellText, interval, cellLines)

  companion object {
    val EP_NAME = ExtensionPointName<NotebookCellConverter>("com.intellij.jupyter.cellConverter")

    /** Replaces the cell [interval], marker included, by [cellText]; undo gives the old cell's data back. Answers the new cells. */
    fun replaceCellWithUndoSupport(editor: EditorImpl, cellText: String, interval: NotebookCellLines.Interval,
                                   cellLines: NotebookCellLines): List<NotebookCellLines.Interval> {
      val document = editor.document
      // The undoable action reads the cell's data when it is constructed, so it must be made
      // before replaceString. Without a project, no undo record is made.
      editor.project?.let { UndoManager.getInstance(it).undoableActionPerformed(RemoveOutputsUndoableAction(editor, listOf(interval))) }
      // Cell count before the edit, used to learn how many cells cellText adds.
      val count = cellLines.intervals.size
      // Replaces from the start of the marker line to the end of the last line; the line break
      // after the cell stays.
      document.replaceString(document.getLineStartOffset(interval.lines.first), document.getLineEndOffset(interval.lines.last), cellText)
      // For example, replacing one of 5 cells by text with two markers gives 6 cells, so added =
      // 1.
      val added = cellLines.intervals.size - count
      // The new cells start at the old ordinal: added = 1 gives ordinal and ordinal + 1, and added
      // = -1 gives an empty list.
      return cellLines.intervals.subList(interval.ordinal, interval.ordinal + 1 + added)
    }

    /** Makes the selected cells cells of [langData]: by a converter that takes them, else by their new marker. */
    fun convertCells(editor: EditorImpl, cellLines: NotebookCellLines, selection: NotebookCellSelectionModel, langData: JupyterLangData) {
      // An editor without a notebook file gets no helper, so nothing is converted.
      val editHelper = NotebookCellLinesEditHelper.getOrNull(editor) ?: return
      // Works from the bottom up, because a replacement can shift the lines and ordinals of later
      // cells; the upper intervals stay valid.
      for (interval in selection.selectedCells.sortedDescending()) {
        val task = NotebookCellConverterTask(editor, interval, cellLines, langData, editHelper)
        // The first converter that answers true takes the cell, and the rest are not asked.
        if (EP_NAME.extensionList.any { it.convertCell(task) }) continue
        // An empty cell is read as "" without calling getContentText.
        val content = if (interval.contentLines.isEmpty()) "" else editor.document.getContentText(interval)
        // Only code cells whose Jupyter type is not "code" get their own marker, for example a
        // type named SQL gives "sql". Other cells get makeCell's own markdown or raw marker.
        val marker = langData.jupyterCellType.name.lowercase().takeIf { langData.cellType == NotebookCellLines.CellType.CODE && it != "code" }
        // When makeCell returns null, the cell is left as it was.
        editHelper.makeCell(content, langData.cellType, marker)?.let { replaceCellWithUndoSupport(editor, it, interval, cellLines) }
      }
    }
  }
}
