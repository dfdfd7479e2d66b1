/*
 * Helpers that resolve an action event to its notebook's running session and kernel state, a
 * message-bus topic for kernel restarts, and the coroutine body used by the restart action.
 * getKernelState builds on getNotebookSession and reports IDLE while the session's client has no
 * state yet. The restart closure only keeps the project, event, editor and notebook file, and
 * hands them to JupyterRestartKernelActionActionPerformedClosure2x1 in whatever scope it is
 * invoked with.
 */
package com.intellij.jupyter.core.jupyter.connections.action

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterExecutionState
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterRuntimeService
import com.intellij.jupyter.core.jupyter.helper.getNotebookFile
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.Project
import com.intellij.util.messages.Topic
import kotlinx.coroutines.CoroutineScope

/** The session of the action's notebook, if it runs. */
fun AnActionEvent.getNotebookSession(): JupyterNotebookSession? {
  // An event with no project or no notebook file yields null before any service is asked.
  val project = project ?: return null
  // The file is looked up from the event itself, so actions outside a notebook get null.
  val file = getNotebookFile() ?: return null
  return JupyterRuntimeService.getInstance(project).getNotebookSession(file)
}

/** The kernel state of the action's notebook; null when it has no session. */
fun AnActionEvent.getKernelState(): JupyterExecutionState? = getNotebookSession()?.let { it.kernelClient.executionState ?: JupyterExecutionState.IDLE }

/**
 * Subscribers on the project message bus learn which notebook's kernel the restart action is about
 * to restart.
 */
interface JupyterRestartKernelListener {
  fun inActionPerformed(file: BackedNotebookVirtualFile)

  companion object {
    // Publishers obtain a JupyterRestartKernelListener proxy from the bus through this topic and
    // call inActionPerformed on it.
    @JvmField val TOPIC: Topic<JupyterRestartKernelListener> = Topic.create("Jupyter kernel restart", JupyterRestartKernelListener::class.java)
  }
}

/** The restart itself, in the background. */
internal class JupyterRestartKernelActionActionPerformedClosure2(
  private val project: Project,
  private val e: AnActionEvent,
  private val editor: EditorImpl,
  private val jupyterVirtualFile: BackedNotebookVirtualFile,
) : suspend (CoroutineScope) -> Unit {
  /**
   * The delegate takes the event before the project, the reverse of this class's constructor
   * order.
   */
  override suspend fun invoke(scope: CoroutineScope) =
    JupyterRestartKernelActionActionPerformedClosure2x1(e, project, editor, jupyterVirtualFile).invoke(scope)
}
