/*
 * Merges the primary selected notebook cell with its neighbour above or below; each subclass fixes
 * the direction through the constructor. The updater's extra provider needs an editor with cell
 * selection support and a non-empty selection. It also needs the first selected cell to not sit at
 * the notebook edge in the merge direction. `actionPerformed` runs the merge inside a write
 * command named after the action's template text.
 */
package com.intellij.jupyter.core.core.impl.actions.merge

import com.intellij.jupyter.core.core.impl.actions.NotebookCellLinesActionUtil
import com.intellij.jupyter.core.core.impl.actions.select.NotebookCellLinesWithSelectionActionBase
import com.intellij.jupyter.core.jupyter.actions.ActionDestination
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookCellSelectionModel
import com.intellij.notebooks.visualization.cellSelectionModel
import com.intellij.notebooks.visualization.context.NotebookDataContext
import com.intellij.notebooks.visualization.hasCellSelectionModelSupport
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.impl.EditorImpl

internal sealed class NotebookMergeCellAboveOrBelowAction(
  private val direction: ActionDestination,
) : NotebookCellLinesWithSelectionActionBase() {
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT

  override fun createActionUpdater() = super.createActionUpdater().derive {
    addEnabledAndVisibleProvider { _, event ->
      val editor = NotebookDataContext.getNotebookEditor(event.dataContext)?.takeIf { it.hasCellSelectionModelSupport }
                   ?: return@addEnabledAndVisibleProvider false
      // Each null along the editor, selection model and selected-cells chain hides and disables
      // the action.
      val selection = editor.cellSelectionModel
                      ?: return@addEnabledAndVisibleProvider false
      val selectedCells = selection.selectedCells
                          ?: return@addEnabledAndVisibleProvider false

      if (selectedCells.isEmpty()) return@addEnabledAndVisibleProvider false

      // Only the first selected cell is checked. With three intervals, UP is off when its ordinal
      // is 0, and DOWN is off when its ordinal is 2, which is size minus one.
      when (direction) {
        ActionDestination.UP -> selectedCells.first().ordinal != 0
        ActionDestination.DOWN -> selectedCells.first().ordinal != NotebookCellLines.get(editor).intervals.size - 1
      }
    }
  }

  override fun actionPerformed(
    event: AnActionEvent,
    editor: EditorImpl,
    cellLines: NotebookCellLines,
    cellSelection: NotebookCellSelectionModel,
  ) {
    // Without a project no write command can be created, so the action does nothing.
    val project = event.project ?: return
    // All document edits made by the merge happen inside this single named write command.
    WriteCommandAction.writeCommandAction(project).withName(templateText).run<Throwable> {
      NotebookCellLinesActionUtil.mergePrimaryCell(editor, cellLines, cellSelection, direction)
    }
  }
}
