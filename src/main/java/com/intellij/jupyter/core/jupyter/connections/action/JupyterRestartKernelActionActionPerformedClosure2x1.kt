package com.intellij.jupyter.core.jupyter.connections.action

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.nbformat.allOutputsUpdated
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterRuntimeService
import com.intellij.jupyter.core.jupyter.notification.JupyterNotification
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope

/**
 * Suspend function object that restarts a notebook's kernel and sets up a fresh runtime. If the
 * event has no notebook session it does nothing. A failed restart is shown and logged rather than
 * thrown, so the remaining steps still run. It then waits for the editor's runtime to be cleared,
 * gets or creates a session for the file, and reports all outputs as updated.
 */
internal class JupyterRestartKernelActionActionPerformedClosure2x1(
  private val e: AnActionEvent,
  private val project: Project,
  private val editor: EditorImpl,
  private val jupyterVirtualFile: BackedNotebookVirtualFile,
) : suspend (CoroutineScope) -> Unit {

  override suspend fun invoke(scope: CoroutineScope) {
    val notebookSession = e.getNotebookSession() ?: return
    try {
      notebookSession.kernelClient.restart()
    }
    catch (e: Throwable) {
      JupyterNotification.displayAndLogError(project, e)
    }

    val executionService = JupyterRuntimeService.getInstance(project)
    // await suspends until clearing finishes, so the new session is not requested while the old
    // runtime is still being removed.
    executionService.clearRuntime(editor).await()
    // Create a new session after the restart
    executionService.getOrCreateSession(jupyterVirtualFile)
    jupyterVirtualFile.notebook.allOutputsUpdated()
  }
}
