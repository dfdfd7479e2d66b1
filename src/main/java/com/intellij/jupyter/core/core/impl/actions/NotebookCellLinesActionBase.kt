/*
 * Gives notebook cell actions one update and run path: the updater decides enablement on a
 * background thread, and the final actionPerformed checks it again before handing the subclass the
 * notebook editor and its cell lines.
 */
package com.intellij.jupyter.core.core.impl.actions

import com.intellij.notebooks.ui.editor.actions.JupyterEditorAction
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.context.NotebookDataContext
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.DumbAwareAction

/** Base of notebook actions on the cell lines of the context's notebook editor; enabled as its updater says. */
abstract class NotebookCellLinesActionBase : DumbAwareAction(), JupyterEditorAction {
  /**
   * Lazy, so a subclass override of createActionUpdater runs on first use and not during this
   * constructor.
   */
  private val actionUpdater by lazy { createActionUpdater() }

  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  /**
   * An enabled-only provider: the action stays visible but disabled when there is no notebook
   * editor or its cell lines are unsupported.
   */
  open fun createActionUpdater(): JupyterActonUpdater =
    jupyterActionUpdater.derive { addEnabledProvider { _, e -> NotebookDataContext.getNotebookEditor(e.dataContext)?.let { NotebookCellLines.hasSupport(it) } == true } }

  final override fun update(e: AnActionEvent) = actionUpdater.update(this, e)

  abstract fun actionPerformed(event: AnActionEvent, editor: EditorImpl, cellLines: NotebookCellLines)

  final override fun actionPerformed(e: AnActionEvent) {
    // The same providers as update, so an action invoked while disabled does nothing.
    if (!actionUpdater.isEnabled(this, e)) return
    val editor = NotebookDataContext.getNotebookEditor(e.dataContext) ?: return
    actionPerformed(e, editor, NotebookCellLines.get(editor))
  }
}

/** The shared updater in its function form. */
fun getJupyterActionUpdater(): JupyterActonUpdater = jupyterActionUpdater

