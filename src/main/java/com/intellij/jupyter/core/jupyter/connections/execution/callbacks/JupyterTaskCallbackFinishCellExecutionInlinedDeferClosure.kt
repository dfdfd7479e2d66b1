package com.intellij.jupyter.core.jupyter.connections.execution.callbacks

import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionStatus
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.inlays.progress.JupyterProgressStatusChangeNotificationService
import com.intellij.openapi.application.WriteAction

/**
 * Finishes the cell execution unless the receiver has expired: updates the cell inside a write action,
 * notifies about the finished execution and completes the result with the given status.
 */
class JupyterTaskCallbackFinishCellExecutionInlinedDeferClosure(
  private val receiver: JupyterTaskCallback,
  private val callback: JupyterTaskCallback,
  private val message: JupyterMessage,
  private val status: JupyterExecutionStatus
) : Runnable {

  override fun run() {
    // Once the receiver has expired nothing runs: the cell is not updated, no finish notification
    // is sent and the result is never completed here.
    if (receiver.expired) {
      return
    }

    // The cell update runs first and inside a write action, so the cell already shows its output
    // when listeners hear that execution finished.
    WriteAction.run(UpdateCellRunnable<RuntimeException>(callback.task, callback.lastTaskIdForCell, message, callback))
    val progressBarStatusService = JupyterProgressStatusChangeNotificationService.getInstance(callback.project)
    progressBarStatusService.notifyCellExecutionFinished(callback.task, status)
    callback.completeResult(status)
  }
}
