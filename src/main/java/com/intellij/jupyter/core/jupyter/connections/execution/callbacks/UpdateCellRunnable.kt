/*
 * Passes a finished cell's execution data to the callback, and the finish-cell closure runs it
 * inside a write action. It also marks whether this task is still the latest one run for its cell.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.callbacks

import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionTask
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.notebooks.visualization.NotebookIntervalPointerConcurrentMap
import com.intellij.util.ThrowableRunnable

class UpdateCellRunnable<T : Throwable>(private val task: JupyterExecutionTask,
                        private val lastTaskIdForCell: NotebookIntervalPointerConcurrentMap<Int>,
                        private val message: JupyterMessage,
                        private val callback: JupyterTaskCallback) : ThrowableRunnable<T> {

  override fun run() {
    val project = task.project
    require(task.options.cellPointer != null) { "Jupyter task without cell couldn't update output" }

    if (!task.isValid() || project == null) return


    val lastId = lastTaskIdForCell[task.options.cellPointer]
    val taskId = task.taskId
    // The last-task flag is true only when the map holds exactly this task's id for the cell. A
    // missing entry, or the id of a newer task for the same cell, gives false.
    val data = JupyterExecutionCallbackData(task, message, project, lastId != null && lastId == taskId)
    callback.processCellCompletion(data)
  }
}
