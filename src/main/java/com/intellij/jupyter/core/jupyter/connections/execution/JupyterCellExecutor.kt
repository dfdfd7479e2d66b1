/*
 * Runs a notebook's queued tasks on its kernel session and keeps the request and per-cell state
 * that kernel replies update. executeTask gets or creates the session, then picks a callback.
 * Visible cell runs get a JupyterTaskCallback after startCell has reset the cell on the EDT; any
 * other task gets a SilentTaskCallback. It then sends the code and suspends until the task's
 * resultWaiter completes. The three per-cell maps and the MessageTracker are shared with every
 * JupyterTaskCallback this executor makes. The file also holds helpers for message times and
 * set_next_input, plus the listener and extension-point interfaces around execution.
 */
package com.intellij.jupyter.core.jupyter.connections.execution

import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.callbacks.JupyterTaskCallback
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterExecutionCallbackAdapter
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSessionId
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessageChannel
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessageId
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterRuntimeService
import com.intellij.jupyter.core.jupyter.inlays.progress.JupyterInlayProgressStatusManager
import com.intellij.jupyter.core.jupyter.nbformat.JupyterKernelSpec
import com.intellij.jupyter.core.jupyter.notification.JupyterNotification
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.notebooks.visualization.NotebookIntervalPointerConcurrentMap
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.EDT
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.util.messages.Topic
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import java.time.ZonedDateTime
import java.time.format.DateTimeParseException
import java.util.concurrent.ConcurrentHashMap

/**
 * Runs the tasks of one notebook's queue on its kernel session: the cell is marked running, its
 * outputs cleared, and a [JupyterTaskCallback] writes what the kernel answers into it.
 */
class JupyterCellExecutor(
  private val file: BackedNotebookVirtualFile,
  private val project: Project,
  private val scope: CoroutineScope,
  private val remainingTasks: () -> List<JupyterExecutionTask>,
  private val cancelledTaskHandler: suspend (JupyterExecutionTask) -> Unit,
) : Disposable {
  /**
   * Keyed by cell pointer; startCell writes the task id here before the callback exists, and the
   * map is passed to every callback.
   */
  private val lastTaskIdForCell = NotebookIntervalPointerConcurrentMap<Int>()
  private val lastStoppedTimeForCell = NotebookIntervalPointerConcurrentMap<ZonedDateTime>()
  private val shouldClearCellsMap = NotebookIntervalPointerConcurrentMap<Boolean>()
  /**
   * One tracker per executor, shared by its callbacks; only requests with a JupyterTaskCallback
   * register in it.
   */
  private val messageTracker = MessageTracker()

  /**
   * Yields false when the task is cancelled, invalid or has no session, and otherwise whatever its
   * resultWaiter is completed with.
   */
  fun executeTask(task: JupyterExecutionTask): Deferred<Boolean> = scope.async {
    val code = task.source.get()
    // A null source means the task was cancelled; isValid fails once the project is disposed or
    // the cell's pointer no longer resolves.
    if (code == null || !task.isValid()) {
      cancelledTaskHandler(task)
      return@async false
    }
    // A failure to get a session goes to the task's own handler and is then treated like a missing
    // session.
    val session = try {
      JupyterRuntimeService.getInstance(project).getOrCreateSession(task.virtualFileForSession)
    }
    catch (t: Throwable) {
      task.handlerFactory(t)
      null
    }
    if (session == null) {
      // Nothing can run the rest either: the queued tasks are cancelled with this one.
      for (remaining in remainingTasks()) cancelledTaskHandler(remaining)
      cancelledTaskHandler(task)
      return@async false
    }
    val cellPointer = task.options.cellPointer
    // Example: a cell pointer with showOutput true and debugHelper false gets a tracked
    // JupyterTaskCallback; a silent task without a cell, or a debugger helper, gets
    // SilentTaskCallback.
    val callback = if (cellPointer != null && task.options.showOutput && !task.options.debugHelper) startCell(task, cellPointer)
                   else SilentTaskCallback(task.resultWaiter)
    try {
      // Only tracked callbacks record the message id when the request starts; silent ones pass a
      // no-op, so MessageTracker counts cell runs only.
      session.kernelClient.execute(code, session.sessionId, if (callback is JupyterTaskCallback) messageTracker::executionStarted else { _ -> },
                                  listOf(callback), task.options.silent)
    }
    catch (t: Throwable) {
      // When sending throws, the waiter is completed with false so the await below cannot hang.
      task.handlerFactory(t)
      task.resultWaiter.complete(false)
    }
    // Suspends until a callback or the failure path above completes the waiter.
    val result = task.resultWaiter.await()
    (callback as? Disposable)?.let { Disposer.register(this@JupyterCellExecutor, it) }
    result
  }

  private suspend fun startCell(task: JupyterExecutionTask, cellPointer: NotebookIntervalPointer): JupyterTaskCallback {
    // Recorded before execute is called, so it is already in place when the first reply reaches
    // the callback.
    lastTaskIdForCell[cellPointer] = task.taskId
    // The cell model and inlay changes are made on the EDT.
    withContext(Dispatchers.EDT) {
      task.jupyterCell?.let { cell ->
        cell.outputs = null
        // The previous run's count is cleared too, so the cell shows no stale number while
        // running.
        cell.executionCount = null
        cell.executing = true
        cell.executionStartTime = ZonedDateTime.now()
      }
      // Starts the cell's progress inlay for the notebook that receives the outputs.
      JupyterInlayProgressStatusManager.getInstance(project).executionStarted(cellPointer, task.notebookVirtualFile)
    }
    return JupyterTaskCallback(project, scope, task, task.resultWaiter, lastTaskIdForCell, lastStoppedTimeForCell,
                               shouldClearCellsMap, messageTracker)
  }

  /**
   * Nothing of its own to free; through Disposer, disposing it also disposes the callbacks
   * registered under it in executeTask.
   */
  override fun dispose() {}

  /** Completes a task that has no cell once its execute_reply arrives. */
  private class SilentTaskCallback(private val result: CompletableDeferred<Boolean>) : JupyterExecutionCallbackAdapter() {
    /**
     * execute_reply arrives on the shell channel, which is the only message this callback handles.
     */
    override val channel: JupyterMessageChannel get() = JupyterMessageChannel.SHELL

    override fun onExecuteReply(message: JupyterMessage) {
      // Any status but ok (error, aborted or a missing one) completes with false.
      result.complete(message.getSafeExecutionStatus() == JupyterExecutionStatus.OK)
      finalizeCallback()
    }
  }

  companion object {
    /** Sends code to the session's kernel without a cell and without waiting for it. */
    fun silentExecuteViaSession(session: JupyterNotebookSession, source: String) {
      // There are no callbacks and no start hook, and the request is sent silent, so nothing
      // observes its result.
      session.kernelClient.execute(source, session.sessionId, {}, emptyList(), true)
    }
  }
}

/** Cell requests sent and not yet finished, and the cells that got output after their request ended. */
class MessageTracker {
  /**
   * Concurrent key sets, because requests start and finish from different callbacks.
   */
  private val running = ConcurrentHashMap.newKeySet<JupyterMessageId>()
  private val cellsWithAsyncOutput = ConcurrentHashMap.newKeySet<NotebookIntervalPointer>()

  fun executionStarted(messageId: JupyterMessageId) {
    running += messageId
  }

  /** Forgets the request; true when no request is left running. */
  fun handleExecutionFinished(messageId: JupyterMessageId): Boolean {
    running -= messageId
    // Example: two requests started, the first finishing returns false and the second returns
    // true.
    return running.isEmpty()
  }

  fun asyncOutputArrived(cellPointer: NotebookIntervalPointer) {
    // Cells are only ever added; nothing here removes a cell.
    cellsWithAsyncOutput += cellPointer
  }

  fun hasAsyncOutput(cellPointer: NotebookIntervalPointer): Boolean = cellPointer in cellsWithAsyncOutput
}

/**
 * hasAsyncOutput decides only from the task's resultWaiter: it is true once that has completed,
 * whatever project or cell is passed.
 */
object JupyterCellOutputUtils {
  /** Output that arrives after the task finished came from code still running in the kernel (a thread, a callback). */
  @Suppress("UNUSED_PARAMETER")
  fun hasAsyncOutput(project: Project, task: JupyterExecutionTask, cell: com.intellij.jupyter.core.jupyter.nbformat.JupyterCell): Boolean =
    task.resultWaiter.isCompleted

  /**
   * A missing or unparseable header date gives null instead of throwing.
   */
  fun getMessageTime(message: JupyterMessage): ZonedDateTime? =
    message.header.date?.let { try { ZonedDateTime.parse(it) } catch (_: DateTimeParseException) { null } }

  /** The kernel's set_next_input payload: replaces the cell's source, or adds a cell after it. */
  fun setNextInput(task: JupyterExecutionTask, text: String, replace: Boolean) {
    val notebook = task.notebookVirtualFile.notebook
    // Without a cell pointer, or when the cell was deleted, the payload is dropped.
    val ordinal = task.options.cellPointer?.get()?.ordinal ?: return
    // Example: for a cell at ordinal 2, replace false adds a new cell at index 3 holding the text.
    if (replace) notebook.getCell(ordinal).source = text
    else notebook.addCell(ordinal + 1) { source = text }
  }
}

interface JupyterCellExecutionListener {
  fun executionFinished(file: BackedNotebookVirtualFile)

  /**
   * Has an empty default, so implementors need only executionFinished.
   */
  fun executionStarted(task: JupyterExecutionTask) {}

  companion object {
    @JvmField val TOPIC: Topic<JupyterCellExecutionListener> = Topic.create("Jupyter cell execution", JupyterCellExecutionListener::class.java)
  }
}

interface IntrospectionInfoReadyCallback {
  fun introspectionInfoReady(project: Project, info: ObjectNode)

  companion object {
    val EP_NAME: ExtensionPointName<IntrospectionInfoReadyCallback> = ExtensionPointName("com.intellij.jupyter.introspectionInfoReadyCallback")
  }
}

/** Changes the code of a request before it is sent, e.g. to add what a kernel needs. */
interface PreExecutionSourceModifier {
  fun amend(project: Project, sessionId: JupyterNotebookSessionId, kernelSpec: JupyterKernelSpec, code: String): String

  companion object {
    val EP_NAME: ExtensionPointName<PreExecutionSourceModifier> = ExtensionPointName("com.intellij.jupyter.preExecutionSourceModifier")

    /**
     * Modifiers run in extension-list order, each getting the previous one's output, so A then B
     * gives B(A(code)); with none registered, the code comes back unchanged.
     */
    fun amendSource(project: Project, sessionId: JupyterNotebookSessionId, kernelSpec: JupyterKernelSpec, code: String): String =
      EP_NAME.extensionList.fold(code) { source, modifier -> modifier.amend(project, sessionId, kernelSpec, source) }
  }
}
