/*
 * Provides the base for notebook editor actions that need both the cell lines and the cell
 * selection model. Enablement comes from an updater built once at construction, which adds a check
 * that the notebook editor supports a cell selection model. The final actionPerformed re-checks
 * that updater, resolves the editor, its cell lines and its selection model, and passes all three
 * to the subclass hook.
 */
package com.intellij.jupyter.core.core.impl.actions.select

import com.intellij.jupyter.core.core.impl.actions.JupyterActonUpdater
import com.intellij.jupyter.core.core.impl.actions.getJupyterActionUpdater
import com.intellij.notebooks.ui.editor.actions.JupyterEditorAction
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookCellSelectionModel
import com.intellij.notebooks.visualization.context.NotebookDataContext
import com.intellij.notebooks.visualization.getCellSelectionModel
import com.intellij.notebooks.visualization.hasCellSelectionModelSupport
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.DumbAwareAction

internal abstract class NotebookCellLinesWithSelectionActionBase : DumbAwareAction(), JupyterEditorAction {
  /**
   * Built during base-class construction, so an overriding createActionUpdater runs before the
   * subclass's own fields are initialized and must not read them.
   */
  private val actionUpdater = createActionUpdater()

  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  final override fun update(event: AnActionEvent) = actionUpdater.update(this, event)

  protected open fun createActionUpdater(): JupyterActonUpdater =
    getJupyterActionUpdater().derive { addEnabledProvider { _, e -> NotebookDataContext.getNotebookEditor(e.dataContext)?.hasCellSelectionModelSupport == true } }

  abstract fun actionPerformed(event: AnActionEvent, editor: EditorImpl, cellLines: NotebookCellLines, cellSelection: NotebookCellSelectionModel)

  final override fun actionPerformed(event: AnActionEvent) {
    // Only an explicit false stops the action here; the lookups below still return early, doing
    // nothing, when the editor or its selection model is missing.
    if (actionUpdater.isEnabled(this, event) == false) {
      return
    }

    val editor = NotebookDataContext.getNotebookEditor(event.dataContext)?.takeIf { it.hasCellSelectionModelSupport } ?: return
    val cellLines = NotebookCellLines.get(editor)
    val cellSelection = editor.getCellSelectionModel() ?: return

    actionPerformed(event, editor, cellLines, cellSelection)
  }
}
