/*
 * Turns a selection of notebook cells into execution tasks and hands them to the notebook's
 * execution queue. Each cell is offered first to the registered task executors; the first one that
 * returns tasks wins, and otherwise the cell's current text becomes a plain cell-execution task.
 * In a background coroutine, each task is then offered to the executors' executeIfApplicable. Its
 * result decides whether the task runs as it is, is replaced by the tasks it returns, or is
 * dropped after its error handler runs. The tasks that remain are submitted together and the queue
 * is started.
 */
package com.intellij.jupyter.core.jupyter.actions.utils

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionQueueStore
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionTask
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskExecutor
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskExecutorResult
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchBackground
import com.intellij.jupyter.core.jupyter.notification.JupyterNotification
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.notebooks.visualization.getContentText
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project

/** Runs cells of a notebook editor on the notebook's kernel. */
object JupyterRunner {
  /**
   * Queues the cells at [cells]: a cell that a task executor takes runs the tasks the executor makes for it (made ready by the
   * executor first), any other cell runs its text.
   */
  fun runCells(project: Project, cells: List<NotebookIntervalPointer>, editor: Editor, notebookFile: BackedNotebookVirtualFile) {
    // For each pointer, the first executor that returns a non-null list wins. If no executor
    // applies and the cell's interval is gone (get() is null), listOfNotNull yields nothing, so
    // three selected cells with one deleted give two tasks.
    val tasks = cells.flatMap { pointer ->
      JupyterTaskExecutor.EP_NAME.extensionList.firstNotNullOfOrNull { it.createTasksIfApplicable(project, notebookFile, editor.document, pointer) }
      ?: listOfNotNull(pointer.get()?.let { interval ->
        JupyterExecutionTask(editor.document.getContentText(interval), JupyterExecutionTask.Options.cellExecution(pointer),
                             { e -> JupyterNotification.displayAndLogError(project, e) }, notebookFile, notebookFile, project)
      })
    }
    // With nothing to run, no background job is started and the queue is not touched.
    if (tasks.isEmpty()) return
    // The executors' preparation and the submission both happen inside launchBackground, after the
    // tasks were built from the editor's document.
    launchBackground {
      // Order is kept: each task is replaced in place by zero, one or several tasks.
      val ready = tasks.flatMap { task ->
        when (val result = JupyterTaskExecutor.EP_NAME.extensionList.firstNotNullOfOrNull { it.executeIfApplicable(task) }) {
          // No executor applied, so the task goes to the queue unchanged.
          null -> listOf(task)
          is JupyterTaskExecutorResult.FinishedSuccessfully -> result.tasks.toList()
          is JupyterTaskExecutorResult.Failed -> emptyList<JupyterExecutionTask>().also { task.handlerFactory(result.error) }
        }
      }
      // All prepared tasks go in one call; if every task failed, an empty list is still submitted.
      JupyterExecutionQueueStore.getQueue(project, notebookFile).submitTasksAndStart(ready)
    }
  }
}
