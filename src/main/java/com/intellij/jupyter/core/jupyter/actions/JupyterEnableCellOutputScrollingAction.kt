/*
 * Toggle action that reads and writes the output-scrolling flag of the notebook cell under the
 * mouse. Both isSelected and setSelected find the cell through getCell, which goes from the data
 * context's Jupyter editor to the hovered interval and then to that editor's cell inlay manager.
 * If any step yields null, the toggle shows as unselected and setting it does nothing. Updates run
 * on a background thread and also go through the shared Jupyter action updater.
 */
package com.intellij.jupyter.core.jupyter.actions

import com.intellij.jupyter.core.core.impl.actions.JupyterActonUpdater
import com.intellij.jupyter.core.core.impl.actions.getJupyterActionUpdater
import com.intellij.jupyter.core.jupyter.helper.getJupyterEditor
import com.intellij.notebooks.ui.editor.actions.JupyterEditorAction
import com.intellij.notebooks.visualization.NotebookCellInlayManager
import com.intellij.notebooks.visualization.context.NotebookDataContext
import com.intellij.notebooks.visualization.ui.EditorCell
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.KeepPopupOnPerform
import com.intellij.openapi.project.DumbAwareToggleAction

class JupyterEnableCellOutputScrollingAction private constructor() : DumbAwareToggleAction(), JupyterEditorAction {
  private val actionUpdater: JupyterActonUpdater

  init {
    // The popup the action is shown in is not kept open after the action is performed.
    templatePresentation.setKeepPopupOnPerform(KeepPopupOnPerform.Never)

    actionUpdater = getJupyterActionUpdater()
  }

  override fun update(event: AnActionEvent) {
    // The base toggle update runs first, so the Jupyter updater can further change the
    // presentation it produced.
    super.update(event)
    actionUpdater.update(this, event)
  }

  override fun isSelected(e: AnActionEvent): Boolean {
    return getCell(e)?.outputs?.scrollingEnabled?.get() ?: false
  }

  override fun setSelected(e: AnActionEvent, state: Boolean) {
    getCell(e)?.outputs?.scrollingEnabled?.set(state)
  }

  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }

  private fun getCell(e: AnActionEvent): EditorCell? {
    val dataContext = e.dataContext
    val editor = dataContext.getJupyterEditor() ?: return null
    // The hovered interval is used rather than a caret position, so the toggle applies to the cell
    // under the pointer.
    val cell = NotebookDataContext.getHoveredInterval(e.dataContext) ?: return null
    return NotebookCellInlayManager.get(editor)?.getCellOrNull(cell)
  }
}
