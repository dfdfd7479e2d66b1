package com.intellij.jupyter.core.jupyter.connections.execution

import com.intellij.jupyter.core.jupyter.inlays.progress.JupyterInlayProgressStatusManager
import kotlinx.coroutines.CoroutineScope
import java.time.ZonedDateTime

/** The tasks still waiting in the queue. */
internal class JupyterFileExecutionQueueExecutorClosure(private val queue: JupyterFileExecutionQueue) : () -> List<JupyterExecutionTask> {
  /**
   * Read when a task gets no session, so every waiting task is cancelled with it.
   */
  override fun invoke(): List<JupyterExecutionTask> = queue.getRemainingTasks()
}

/** Cancels a task the executor cannot run. */
internal class JupyterFileExecutionQueueExecutorClosure2(private val queue: JupyterFileExecutionQueue) : suspend (JupyterExecutionTask) -> Unit {
  override suspend fun invoke(task: JupyterExecutionTask) = queue.handleCancelledTask(task)
}

/** On the EDT: the task's cell stops showing as running and its waiter learns it did not run. */
internal class JupyterFileExecutionQueueHandleCancelledTaskClosure2(
  private val task: JupyterExecutionTask,
  private val queue: JupyterFileExecutionQueue,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // A cleared source makes the executor skip the task if it is picked up later.
    task.source.set(null)
    task.jupyterCell?.executing = false
    // The inlay shows the cell as aborted, stamped with the current time.
    task.options.cellPointer?.let {
      JupyterInlayProgressStatusManager.getInstance(queue.project).executionStopped(it, queue.file, JupyterExecutionStatus.ABORTED, ZonedDateTime.now())
    }
    // Waiters get false, the same as for a failed run.
    task.resultWaiter.complete(false)
  }
}

/** The kernel's socket closed: what waits can no longer run. */
internal class JupyterFileExecutionQueueSetupListenersOnWebSocketClosedClosure1x1(
  private val queue: JupyterFileExecutionQueue,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) = queue.cancelExecutions()
}

/** Before the project closes: the remaining cells go to a configured server, then the queue is emptied. */
internal class JupyterFileExecutionQueueSetupListenersProjectClosingBeforeSaveClosure2x1(
  private val queue: JupyterFileExecutionQueue,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // Sending comes before purging, so the tasks are still there to send.
    queue.sendAllTasksToServer()
    queue.purgeQueue()
  }
}
