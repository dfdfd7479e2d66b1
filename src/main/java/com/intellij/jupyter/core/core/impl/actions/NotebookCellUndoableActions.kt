package com.intellij.jupyter.core.core.impl.actions

import com.intellij.jupyter.core.jupyter.helper.notebookOrNull
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.openapi.command.undo.UndoableAction
import com.intellij.openapi.editor.Editor

/** Puts cell data back on cells by ordinal when their text edit is undone or redone. */
abstract class NotebookCellDataUndoableAction(protected val editor: Editor) : UndoableAction {
  /**
   * Pairs ordinals and data by position; zip drops the extras, and missing cells are skipped. Ids
   * are set back, but cell types are not.
   */
  protected fun apply(ordinals: List<Int>, data: List<JupyterCellData>) {
    val notebook = editor.notebookOrNull ?: return
    for ((ordinal, cellData) in ordinals.zip(data)) {
      notebook.getCellOrNull(ordinal)?.let { cellData.setToCell(it, setId = true, setCellType = false) }
    }
  }

  /**
   * The result is shorter than [ordinals] when cells are missing. Outputs are kept through soft
   * references, so they may be reclaimed while this data waits in the history.
   */
  protected fun dataOf(ordinals: List<Int>): List<JupyterCellData> {
    val notebook = editor.notebookOrNull ?: return emptyList()
    return ordinals.mapNotNull { notebook.getCellOrNull(it)?.let { cell -> JupyterCellData(cell).copyWithSoftRef() } }
  }
}

/** Cells whose outputs go away with them (merged or removed): undo gives them back. */
class RemoveOutputsUndoableAction(editor: Editor, cells: List<NotebookCellLines.Interval>) : NotebookCellDataUndoableAction(editor) {
  private val ordinals = cells.map { it.ordinal }
  /**
   * The data is captured at construction, so the action must be created before the cells change.
   */
  private val removed = dataOf(ordinals)

  override fun undo() = apply(ordinals, removed)
  override fun redo() {}
}

/** Cells that were given copied data (pasted or split): redo gives it again. */
class SetOutputsUndoableAction(editor: Editor, cells: List<NotebookCellLines.Interval>, private val data: List<JupyterCellData>)
  : NotebookCellDataUndoableAction(editor) {
  private val ordinals = cells.map { it.ordinal }

  override fun undo() {}
  /**
   * Puts back the data captured when this action was made, in the order of [cells].
   */
  override fun redo() = apply(ordinals, data)
}

/** Two blocks of cells that changed places: undo and redo swap their data back. */
class UpdateCellUndoableAction(editor: Editor, upper: List<NotebookCellLines.Interval>, lower: List<NotebookCellLines.Interval>)
  : NotebookCellDataUndoableAction(editor) {
  private val upperOrdinals = upper.map { it.ordinal }
  private val lowerOrdinals = lower.map { it.ordinal }
  /**
   * Both blocks' data is captured at construction, before the cells are swapped.
   */
  private val upperData = dataOf(upperOrdinals)
  private val lowerData = dataOf(lowerOrdinals)

  /**
   * Each block's ordinals get back the data they held when this action was made.
   */
  override fun undo() {
    apply(upperOrdinals, upperData)
    apply(lowerOrdinals, lowerData)
  }

  override fun redo() {}
}
