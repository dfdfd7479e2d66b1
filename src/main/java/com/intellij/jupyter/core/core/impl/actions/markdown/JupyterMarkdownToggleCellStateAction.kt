/*
 * Switches the markdown cell under the selection between its rendered view and its editable
 * source. `update` and `actionPerformed` find the cell the same way: Jupyter editor, then selected
 * cell interval, then that interval's cell from the inlay manager. The action reads the cell's
 * rendered flag. `update` uses it to pick the label and icon, and `actionPerformed` stores its
 * negation. `actionUpdater` adds two visibility checks: the selected interval must be markdown,
 * and a cell must exist for it.
 */
package com.intellij.jupyter.core.core.impl.actions.markdown

import com.intellij.icons.AllIcons
import com.intellij.jupyter.core.core.impl.actions.jupyterActionUpdater
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.helper.getJupyterEditor
import com.intellij.jupyter.core.jupyter.helper.getMarkdownRendered
import com.intellij.jupyter.core.jupyter.helper.setMarkdownRendered
import com.intellij.notebooks.ui.editor.actions.JupyterEditorAction
import com.intellij.notebooks.visualization.NotebookCellInlayManager
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.context.NotebookDataContext
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction

internal class JupyterMarkdownToggleCellStateAction : DumbAwareAction(), JupyterEditorAction {
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  /**
   * Any lookup that returns null ends the block early, so text and icon change only when a cell
   * was found.
   */
  override fun update(event: AnActionEvent) = actionUpdater.update(this, event) {
    val context = event.dataContext
    val editor = context.getJupyterEditor() ?: return@update
    val interval = NotebookDataContext.getSelectedCellInterval(context) ?: return@update
    val cellContainingCaret = NotebookCellInlayManager.get(editor)?.getCell(interval) ?: return@update
    val isCurrentlyRendered = cellContainingCaret.getMarkdownRendered()

    event.presentation.isEnabledAndVisible = true
    // A rendered cell offers "edit" with the edit icon, since toggling reopens its source. An
    // unrendered cell offers "accept" with the check icon, since toggling renders it.
    if (isCurrentlyRendered) {
      event.presentation.text = JupyterBundle.message("action.JupyterMarkdownToggleCellStateAction.edit.text")
      event.presentation.icon = AllIcons.Actions.Edit
    }
    else {
      event.presentation.text = JupyterBundle.message("action.JupyterMarkdownToggleCellStateAction.accept.text")
      event.presentation.icon = AllIcons.Actions.Checked
    }
  }

  override fun actionPerformed(e: AnActionEvent) {
    val context = e.dataContext
    val editor = context.getJupyterEditor() ?: return
    val interval = NotebookDataContext.getSelectedCellInterval(context) ?: return
    val cellContainingCaret = NotebookCellInlayManager.get(editor)?.getCell(interval) ?: return
    val isCurrentlyRendered = cellContainingCaret.getMarkdownRendered()
    // Writes back the flipped flag, so two invocations restore the original state.
    cellContainingCaret.setMarkdownRendered(!isCurrentlyRendered)
  }

  /**
   * Extends the shared Jupyter updater with two providers that each answer false when their
   * condition fails.
   */
  private val actionUpdater = jupyterActionUpdater.derive {
    addEnabledAndVisibleProvider { _, event ->
      NotebookDataContext.getSelectedCellInterval(event.dataContext)?.type == NotebookCellLines.CellType.MARKDOWN
    }

    // Uses `getCellOrNull` so that a missing cell for the selected interval gives false rather
    // than relying on `getCell`.
    addEnabledAndVisibleProvider { _, event ->
      val editor = event.dataContext.getJupyterEditor() ?: return@addEnabledAndVisibleProvider false
      val cell = NotebookDataContext.getSelectedCellInterval(event.dataContext)
                 ?: return@addEnabledAndVisibleProvider false

      NotebookCellInlayManager.get(editor)?.getCellOrNull(cell) != null
    }
  }
}
