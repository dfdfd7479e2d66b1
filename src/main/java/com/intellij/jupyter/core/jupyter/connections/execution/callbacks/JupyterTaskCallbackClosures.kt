package com.intellij.jupyter.core.jupyter.connections.execution.callbacks

import com.intellij.jupyter.core.jupyter.connections.execution.JupyterCellOutputUtils
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionStatus
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionTask
import com.intellij.jupyter.core.jupyter.connections.execution.getSafeExecutionStatus
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterStatusMessage
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import java.time.ZonedDateTime

/** A kernel message for a task, and whether the task is still the latest one of its cell. */
class JupyterExecutionCallbackData(
  val task: JupyterExecutionTask,
  val message: JupyterMessage,
  val project: Project,
  val isLastTaskForCell: Boolean?,
) {
  /**
   * Throws when the task has no cell pointer, so read it only for tasks made from a cell.
   */
  val cellPointer: NotebookIntervalPointer get() = task.options.cellPointer!!
  val jupyterCell: JupyterCell? get() = task.jupyterCell
}

private fun JupyterTaskCallback.dataFor(message: JupyterMessage): JupyterExecutionCallbackData {
  // The comparison always gives true or false here, never null, although the field allows null.
  val lastId = task.options.cellPointer?.let { lastTaskIdForCell[it] }
  return JupyterExecutionCallbackData(task, message, project, lastId == task.taskId)
}

class JupyterTaskCallbackOnUpdateOutputInlinedDeferClosure(
  private val receiver: JupyterTaskCallback, private val callback: JupyterTaskCallback, private val message: JupyterMessage,
) : Runnable {
  override fun run() {
    // Expiry is checked when the deferred run happens, not when it was queued, so messages queued
    // before expiry are dropped.
    if (receiver.expired) return
    callback.updateCellOutput(callback.dataFor(message))
  }
}

class JupyterTaskCallbackOnDisplayDataInlinedDeferClosure(
  private val receiver: JupyterTaskCallback, private val callback: JupyterTaskCallback, private val message: JupyterMessage,
) : Runnable {
  override fun run() {
    if (receiver.expired) return
    callback.updateCellOutput(callback.dataFor(message))
  }
}

class JupyterTaskCallbackOnClearOutputInlinedDeferClosure(
  private val receiver: JupyterTaskCallback, private val callback: JupyterTaskCallback, private val message: JupyterMessage,
) : Runnable {
  override fun run() {
    if (receiver.expired) return
    callback.clearOutputs(callback.dataFor(message))
  }
}

/** The kernel started on the request: the cell shows as running from the kernel's time on. */
class JupyterTaskCallbackOnBusyStatusInlinedDeferClosure(
  private val receiver: JupyterTaskCallback, private val callback: JupyterTaskCallback, private val message: JupyterStatusMessage,
) : Runnable {
  override fun run() {
    if (receiver.expired) return
    // The busy status comes on another channel than the reply and may be handled after the cell has finished.
    if (callback.task.resultWaiter.isCompleted) return
    // Only the cell's latest task may mark it running. A busy status of an older run, or one whose
    // answer is unknown, is ignored.
    if (callback.dataFor(message).isLastTaskForCell != true) return
    val cell = callback.task.jupyterCell ?: return
    cell.executing = true
    // The kernel's own time is preferred so the shown duration leaves out delivery delay; the
    // local time is used when the message gives none.
    cell.executionStartTime = JupyterCellOutputUtils.getMessageTime(message) ?: ZonedDateTime.now()
  }
}

/** No execute_reply came after the kernel went idle: the cell is finished from the status message. */
class JupyterTaskCallbackOnTerminalStatusClosure1x1(
  private val message: JupyterStatusMessage, private val callback: JupyterTaskCallback,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // A status message without an execution status finishes the cell as OK.
    callback.finishCellExecution(message, message.getSafeExecutionStatus() ?: JupyterExecutionStatus.OK)
  }
}

/** Each finalization signal restarts the countdown after which the callback stops listening. */
class JupyterTaskCallbackSetupFinalizationFlowListenerClosure1x1(private val callback: JupyterTaskCallback) : FlowCollector<Unit> {
  override suspend fun emit(value: Unit) {
    // Without inactivity tracking the signals are ignored and the timer keeps running as it was.
    if (callback.isInactivityTrackingEnabled) callback.restartTimer()
  }
}
