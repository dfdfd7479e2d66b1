/*
 * Builds the base updater shared by notebook editor actions by registering three
 * enabled-and-visible checks. A notebook editor must be in the data context. The notebook file
 * must not be in viewer mode. Either the action is marked usable read-only, or the editor is not a
 * viewer. Insert actions derive their own updaters from this one and add further checks.
 */
package com.intellij.jupyter.core.core.impl.actions

import com.intellij.jupyter.core.jupyter.JupyterConsoleUtil
import com.intellij.jupyter.core.jupyter.helper.getNotebookFile
import com.intellij.notebooks.ui.editor.actions.JupyterEditorAction
import com.intellij.notebooks.visualization.context.NotebookDataContext
import com.intellij.openapi.actionSystem.AnActionEvent

val jupyterActionUpdater = JupyterActonUpdater { configureJupyterActionUpdater(this) }

private fun isEditingAllowed(event: AnActionEvent): Boolean {
  val editor = NotebookDataContext.getNotebookEditor(event.dataContext)
  // A missing editor counts as editable; only an editor whose isViewer is true blocks editing.
  return editor?.isViewer != true
}

private fun hasNotebookEditor(action: JupyterEditorAction, event: AnActionEvent): Boolean {
  return NotebookDataContext.getNotebookEditor(event.dataContext) != null
}

private fun isNotebookNotInViewerMode(action: JupyterEditorAction, event: AnActionEvent): Boolean {
  // When the event has no notebook file, the check passes rather than hiding the action.
  return event.getNotebookFile()?.file?.let { !JupyterConsoleUtil.isNotebookViewerMode(it) } ?: true
}

private fun isAvailableOrEditingAllowed(action: JupyterEditorAction, event: AnActionEvent): Boolean {
  return action.availableInReadOnly || isEditingAllowed(event)
}

private fun configureJupyterActionUpdater(builder: JupyterActonUpdater.Builder) {
  builder.addEnabledAndVisibleProvider(::hasNotebookEditor)
  builder.addEnabledAndVisibleProvider(::isNotebookNotInViewerMode)
  builder.addEnabledAndVisibleProvider(::isAvailableOrEditingAllowed)
}
