package com.intellij.jupyter.core.jupyter.connections.execution

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.debugger.common.OutputConsumer
import com.intellij.jupyter.core.jupyter.notification.JupyterNotification
import com.intellij.openapi.project.Project

/** Runs [command] in the notebook's execution queue, in order with its other tasks, and waits until it has run. */
class JupyterMessageResultWaiter(
  private val project: Project,
  private val file: BackedNotebookVirtualFile,
  private val command: String,
  @Suppress("unused") private val output: OutputConsumer?,
) {
  /** True when the command ran without error. */
  suspend fun executeAndWait(options: JupyterExecutionTask.Options): Boolean {
    // Errors go to a notification, not to the caller; the result only tells whether the command
    // ran without error.
    val task = JupyterExecutionTask(command, options, { e -> JupyterNotification.displayAndLogError(project, e) }, project, file)
    // Waits behind the tasks already queued for this notebook.
    return JupyterExecutionQueueStore.getQueue(project, file).submitTask(task).await()
  }
}
