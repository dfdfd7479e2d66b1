/*
 * Runs the Jupyter execution tasks of one notebook file one at a time on the given coroutine
 * scope, handing each to a JupyterCellExecutor and awaiting its result before polling the next.
 * Tasks enter a shared deque through submitTask, and processQueue starts a draining loop that an
 * atomic flag keeps single. Several atomic flags, the deque and a silent-task counter are combined
 * into the observable isExecutingOrPending property, which is passed to
 * JupyterExecutionNotebookModelKeeper. purgeQueue and cancelExecutions drop pending work, and
 * message-bus listeners react to a kernel web socket closing and to the project closing.
 */
package com.intellij.jupyter.core.jupyter.connections.execution

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionTask.Purpose.CELL_EXECUTION
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterKernelClientListener
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterExecutionState
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterRuntimeService
import com.intellij.jupyter.core.jupyter.connections.execution.settings.JupyterExecutionSettingsProvider
import com.intellij.jupyter.core.jupyter.connections.server.JupyterServerUtils
import com.intellij.jupyter.core.jupyter.inlays.progress.JupyterInlayProgressStatusManager
import com.intellij.jupyter.core.jupyter.notification.JupyterNotification
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.EDT
import com.intellij.openapi.observable.properties.AtomicBooleanProperty
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectCloseListener
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.registry.Registry
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import java.time.ZonedDateTime
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class JupyterFileExecutionQueue(
  val project: Project,
  val scope: CoroutineScope,
  val file: BackedNotebookVirtualFile
) : Disposable {
  
  private val taskQueues = ConcurrentLinkedDeque<JupyterExecutionTask>()
  /**
   * Any value above zero keeps isExecutingOrPending true even when the deque is empty and no loop
   * runs.
   */
  private val executingSilentTask = AtomicInteger(0)
  /**
   * True while a draining loop is active; purgeQueue also clears it so the pending state can drop
   * from inside the loop.
   */
  private val isExecuting = AtomicBoolean(false)
  /**
   * Guard taken with compareAndSet so that only one loop polls the deque at a time.
   */
  private val isProcessingQueue = AtomicBoolean(false)

  /**
   * Set only when a non-silent task is polled, and reset when the loop ends or cancelExecutions
   * runs.
   */
  private val hasRunningCell = AtomicBoolean(false)
  /**
   * Holds the cell pointer of the most recently submitted task, which may be null, not necessarily
   * the task being executed.
   */
  private val currentRunningCell = AtomicReference<NotebookIntervalPointer?>(null)

  private val isExecutingOrPending = AtomicBooleanProperty(false)
  private val inlayProgressStatusManager = JupyterInlayProgressStatusManager.getInstance(project)
  /**
   * The connection is tied to this queue, so both subscriptions end when it is disposed.
   */
  private val messageBus = project.messageBus.connect(this)

  private val executor = JupyterCellExecutor(file, project, scope,
                                             JupyterFileExecutionQueueExecutorClosure(this),
                                             JupyterFileExecutionQueueExecutorClosure2(this))

  init {
    // Registering both as children means disposing the queue also disposes the executor and the
    // model keeper.
    Disposer.register(this, executor)
    Disposer.register(this, JupyterExecutionNotebookModelKeeper(isExecutingOrPending, file))
    setupListeners()
  }

  override fun dispose() {
    scope.launch {
      purgeQueue()
    }
  }

  /**
   * Submit task
   *
   * @param task to add to queue
   * @param waitToFill this task to fill the queue
   * @param addFirst adds task to the beginning of queue
   *
   * @return deferred value that is going to be completed when task has finished
   */
  fun submitTask(task: JupyterExecutionTask, waitToFill: Boolean = false, addFirst: Boolean = false): CompletableDeferred<Boolean> {
    // Cell executions go to the tail unless addFirst is set, and every other purpose goes to the
    // head, so with [A, B] queued a non-cell task C gives [C, A, B].
    onTaskQueued(task)
    if (!addFirst && task.options.purpose == CELL_EXECUTION) {
      taskQueues.add(task)
    }
    else {
      taskQueues.addFirst(task)
    }
    updateIsExecutingOrPending()
    currentRunningCell.set(task.options.cellPointer)
    // With waitToFill the task only waits in the deque until processQueue is started by another
    // call.
    if (!waitToFill) {
      processQueue()
    }
    return task.resultWaiter
  }

  /**
   * Submit tasks and starts execution
   *
   * @param tasks to add to queue and start execution
   * @param addFirst adds task to the beginning of queue
   */
  fun submitTasksAndStart(tasks: Iterable<JupyterExecutionTask>, addFirst: Boolean = false) {
    tasks.forEach {
      submitTask(it, true, addFirst)
    }
    // The queue is only started when the first task has a non-null notebookVirtualFile, so an
    // empty iterable starts nothing.
    tasks.firstOrNull()?.notebookVirtualFile?.let {
      processQueue()
    }
  }

  /**
   * Starts processing the tasks remaining in the queue
   */
  fun startExecution(): Job {
    return processQueue()
  }

  fun isRunning(): Boolean {
    // Also reports running when the kernel client of the file's session is BUSY, even if this
    // queue runs nothing.
    val runningCellFromCurrentSession = JupyterRuntimeService.getInstance(project).getNotebookSession(file)
                                          ?.kernelClient?.executionState == JupyterExecutionState.BUSY
    return hasRunningCell.get() || runningCellFromCurrentSession
  }

  suspend fun purgeQueue(onlyCellExecutionTasks: Boolean = false) {
    // With only cell executions, [cell A, other X, cell B] cancels A and B and keeps X.
    val (toCancel, toKeep) = if (onlyCellExecutionTasks) {
      getRemainingTasks().partition { it.options.purpose == CELL_EXECUTION }
    } else {
      getRemainingTasks() to emptyList()
    }

    toCancel.forEach { handleCancelledTask(it) }
    taskQueues.clear()
    taskQueues.addAll(toKeep)
    // Clearing isExecuting updates the pending state even if this is called from inside the
    // running loop.
    isExecuting.set(false)
    updateIsExecutingOrPending()
  }

  suspend fun cancelExecutions() {
    purgeQueue()
    // Without a recorded pointer there is no inlay to stop, so only the purge happens.
    val runningCell = currentRunningCell.get() ?: return
    hasRunningCell.set(false)
    withContext(Dispatchers.EDT) {
      currentRunningCell.set(null)
      // The stopped cell is marked with ERROR status.
      inlayProgressStatusManager.executionStopped(runningCell, file, JupyterExecutionStatus.ERROR, ZonedDateTime.now())
    }
  }

  private fun setupListeners() {
    messageBus.subscribe(
      JupyterKernelClientListener.TOPIC,
      object: JupyterKernelClientListener {
        override fun onWebSocketClosed(sessionId: String) {
          scope.launch(block = JupyterFileExecutionQueueSetupListenersOnWebSocketClosedClosure1x1(this@JupyterFileExecutionQueue))
        }
      }
    )

    messageBus.subscribe(
      ProjectCloseListener.TOPIC,
      object : ProjectCloseListener {
        override fun projectClosingBeforeSave(project: Project) {
          // Blocks the closing project under a modal progress titled with this class's simple
          // name.
          runWithModalProgressBlocking(project, JupyterFileExecutionQueue::class.simpleName!!,
                                       JupyterFileExecutionQueueSetupListenersProjectClosingBeforeSaveClosure2x1(this@JupyterFileExecutionQueue))
        }
      }
    )
  }

  /**
   * Returns a copy, so callers can iterate while the deque keeps changing.
   */
  internal fun getRemainingTasks() = taskQueues.toMutableList()

  private fun processQueue(): Job {
    return scope.launch {
      if (taskQueues.isEmpty()) return@launch

      // Settings are read once per loop, so a change made while it drains is only seen by the next
      // loop.
      val executionSettings = JupyterExecutionSettingsProvider.getSettings(project, file)
      // A second launch returns here while a loop is running, so the running loop drains
      // anything queued later and only one loop polls the deque.
      if (!isProcessingQueue.compareAndSet(false, true)) return@launch
      isExecuting.set(true)
      updateIsExecutingOrPending()

      try {
        while (taskQueues.isNotEmpty()) {
          val task = taskQueues.poll() ?: break
          if (!task.options.silent) {
            hasRunningCell.set(true)
          }

          // Awaiting the result here is what makes tasks run strictly one after another.
          val taskResult = executor.executeTask(task).await()

          // if task execution failed we cancel the remaining cell executions if we were asked to
          if (!taskResult && executionSettings.stopExecutionsOnFailure) {
            // Only cell executions are cancelled, and other tasks already in the deque still run.
            purgeQueue(true)
          }
        }
      }
      catch (t: Throwable) {
        // Cancellation ends the loop silently, and any other error is shown to the user and
        // logged.
        if (t !is CancellationException) {
          JupyterNotification.displayAndLogError(project, t)
        }
        // This return skips the requeue check below, so tasks left after an error wait for the
        // next processQueue call.
        return@launch
      }
      finally {
        // The flags are reset in every case, and isProcessingQueue is released last so that a new
        // loop can start.
        currentRunningCell.set(null)
        hasRunningCell.set(false)
        isExecuting.set(false)
        updateIsExecutingOrPending()
        isProcessingQueue.set(false)
      }
      // A task queued while this loop was ending found it still running and was left in the deque.
      if (taskQueues.isNotEmpty()) processQueue()
    }
  }

  internal suspend fun handleCancelledTask(task: JupyterExecutionTask) {
    // The cancelled task is handled on the EDT.
    withContext(Dispatchers.EDT, JupyterFileExecutionQueueHandleCancelledTaskClosure2(task, this))
  }

  private fun onTaskQueued(task: JupyterExecutionTask) {
    // Nothing is announced unless the task asks for it and has a cell pointer.
    if (!task.options.shouldNotifyWhenSubmitted) return
    val cellPointer = task.options.cellPointer ?: return
    inlayProgressStatusManager.executionSubmitted(cellPointer, task.notebookVirtualFile)
  }

  private fun updateIsExecutingOrPending() {
    isExecutingOrPending.set(
      isExecuting.get() || taskQueues.isNotEmpty() || executingSilentTask.get() > 0
    )
  }

  /**
   * Both the registry flag and a configured server are required, and a null result from
   * isConfiguredServer counts as not configured.
   */
  internal fun sendAllTasksToServer() {
    if (!Registry.`is`("jupyter.drop.tasks.to.server.on.close.if.remote")) return
    if (JupyterServerUtils.isConfiguredServer(project, file.file) != true) return
    
    val tasksToSend = getRemainingTasks().filter {
      it.options.purpose == CELL_EXECUTION
    }
    
    val session = JupyterRuntimeService.getInstance(project).getNotebookSession(file) ?: return
    // Each queued cell execution whose source is non-null is sent silently through the session,
    // and the deque itself is left unchanged.
    tasksToSend.forEach { task ->
      val source = task.source.get() ?: return@forEach
      JupyterCellExecutor.silentExecuteViaSession(session, source)
    }
  }
}
