package com.intellij.jupyter.core.jupyter.connections.execution

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.editor.Document
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

/**
 * Runs cells of its own kind in place of sending their text to the kernel (registered under com.intellij.jupyter.taskExecutor):
 * it makes the tasks of such a cell and, before a task of its own is run, the tasks that really run.
 */
interface JupyterTaskExecutor {
  /** The tasks that run the cell at [cellPointer], or null when the cell is not of this executor's kind. */
  fun createTasksIfApplicable(project: Project, notebookVirtualFile: BackedNotebookVirtualFile, document: Document,
                              cellPointer: NotebookIntervalPointer): List<JupyterExecutionTask>?

  /** What becomes of [task]: null when it is not this executor's task. */
  suspend fun executeIfApplicable(task: JupyterExecutionTask): JupyterTaskExecutorResult?

  fun onTasksCanceled(taskWithError: JupyterExecutionTask, canceledTasks: List<JupyterExecutionTask>)

  /**
   * Stops this executor's work for the whole notebook, not for a single task.
   */
  fun interruptExecution(project: Project, notebookVirtualFile: BackedNotebookVirtualFile)

  companion object {
    val EP_NAME = ExtensionPointName<JupyterTaskExecutor>("com.intellij.jupyter.taskExecutor")
  }
}

/**
 * What an executor's own task came to; a null in place of a result means the task belongs to
 * another executor.
 */
sealed class JupyterTaskExecutorResult {
  /** The task is done; [tasks] run in its place. */
  class FinishedSuccessfully(val tasks: Array<JupyterExecutionTask>) : JupyterTaskExecutorResult()

  /**
   * The task ended with [error] and carries no tasks to run in its place.
   */
  class Failed(val error: Throwable) : JupyterTaskExecutorResult()
}
