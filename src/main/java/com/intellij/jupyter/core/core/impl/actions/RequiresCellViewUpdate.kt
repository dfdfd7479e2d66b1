package com.intellij.jupyter.core.core.impl.actions

import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.context.NotebookDataContext
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Editor

/** An action that adds cells and then refreshes the views of the cells around them. */
interface RequiresCellViewUpdate {
  /** Inserts [cellText] as the cell [ordinal] in one undoable command and hands the new cell to [onInserted]. */
  fun addNewCell(event: AnActionEvent, cellText: String, ordinal: Int, onInserted: (NotebookCellLines.Interval) -> Unit) {
    // With no editor or no project, nothing is inserted and onInserted is not called.
    val editor = NotebookDataContext.getNotebookEditor(event.dataContext) ?: return
    val project = event.project ?: return
    // A single write command named after the action's text, so one undo removes the new cells.
    WriteCommandAction.writeCommandAction(project).withName(event.presentation.text).run<RuntimeException> {
      // Read inside the write command, just before the edit.
      val cellLines = NotebookCellLines.get(editor)
      // Only the first new cell reaches onInserted, even when cellText holds more.
      NotebookCellLinesDocumentUtils.insertCells(editor.document, cellLines, cellText, ordinal).firstOrNull()?.let(onInserted)
    }
  }

  /** Refreshes outputs, execution state and tags of the cells [ordinals] that exist. */
  fun updateAffectedCells(editor: Editor, ordinals: List<Int>) {
    val count = NotebookCellLines.get(editor).intervals.size
    // Ordinals outside the existing cells are dropped. For example, with 4 cells, [2, 5] updates
    // only cell 2.
    ordinals.filter { it in 0 until count }.forEach { NotebookCellLinesActionUtil.updateCell(editor, it) }
  }
}
