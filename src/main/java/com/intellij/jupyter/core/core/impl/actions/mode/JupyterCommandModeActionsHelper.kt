package com.intellij.jupyter.core.core.impl.actions.mode

import com.intellij.notebooks.ui.editor.actions.command.mode.NotebookEditorMode
import com.intellij.notebooks.ui.editor.actions.command.mode.currentMode
import com.intellij.notebooks.visualization.context.NotebookDataContext
import com.intellij.openapi.actionSystem.DataContext

/**
 * Every check goes through here, so cell-level actions are off when the context has no notebook
 * editor or its editor is in another mode.
 */
object JupyterCommandModeActionsHelper {
  /** Whether the context's notebook editor is in command mode, where cell-level actions apply. */
  fun isCommandModeActionEnabled(dataContext: DataContext): Boolean =
    NotebookDataContext.getNotebookEditor(dataContext)?.currentMode == NotebookEditorMode.COMMAND
}
