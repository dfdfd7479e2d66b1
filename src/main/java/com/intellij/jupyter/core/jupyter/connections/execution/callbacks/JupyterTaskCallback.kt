/*
 * Tracks one kernel execution task for one notebook cell and turns the kernel's status, output,
 * clear and reply messages into updates of that cell's outputs, execution count, progress inlay
 * and result. Message handlers run on the kernel message thread and queue the cell-touching work
 * onto the UI thread through invokeLater. An idle or error status, or an execute reply, emits on
 * finalizeFlow, which a listener started in init collects. The shared maps keyed by cell pointer
 * carry state between tasks of the same cell. Once expire or dispose sets expired, work queued
 * through defer is skipped.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.callbacks

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.jupyter.actions.utils.JupyterDebugger
import com.intellij.jupyter.core.jupyter.connections.execution.IntrospectionInfoReadyCallback
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterCellExecutionListener
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterCellOutputUtils
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionStatus
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionTask
import com.intellij.jupyter.core.jupyter.connections.execution.MessageTracker
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterExecutionCallbackAdapter
import com.intellij.jupyter.core.jupyter.connections.execution.getExecutionCount
import com.intellij.jupyter.core.jupyter.connections.execution.getSafeExecutionStatus
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterClearOutputMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterExecutionState
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessageChannel
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterStatusMessage
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterRuntimeService
import com.intellij.jupyter.core.jupyter.inlays.progress.JupyterInlayProgressStatusManager
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.jupyter.core.jupyter.nbformat.JupyterOutputsBase
import com.intellij.jupyter.core.jupyter.nbformat.getIntrospectionInfo
import com.intellij.jupyter.core.jupyter.nbformat.outputUpdated
import com.intellij.jupyter.core.jupyter.nbformat.schema.v4.V4JupyterOutputSchema
import com.intellij.notebooks.visualization.NotebookIntervalPointerConcurrentMap
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import java.time.ZonedDateTime
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Fails at construction with IllegalArgumentException when the task has no cell pointer, because
 * every output path needs a cell to write to.
 */
class JupyterTaskCallback(
  internal val project: Project,
  private val coroutineScope: CoroutineScope,
  internal val task: JupyterExecutionTask,
  private val result: CompletableDeferred<Boolean>,
  internal val lastTaskIdForCell: NotebookIntervalPointerConcurrentMap<Int>,
  internal val lastStoppedTimeForCell: NotebookIntervalPointerConcurrentMap<ZonedDateTime>,
  private val shouldClearCellsMap: NotebookIntervalPointerConcurrentMap<Boolean>,
  private val messageTracker: MessageTracker,
) : JupyterExecutionCallbackAdapter(), Disposable {

  override val channel: JupyterMessageChannel
    get() = JupyterMessageChannel.ANY

  /**
   * Keeps the last emission (replay = 1), so the listener launched in init still sees a signal
   * emitted before it started collecting.
   */
  internal val finalizeFlow: MutableSharedFlow<Unit> = MutableSharedFlow(replay = 1)

  init {
    require(task.options.cellPointer != null) { "Jupyter task without cell couldn't update output" }
    setupFinalizationFlowListener()
  }

  /**
   * Volatile because expire may run on any thread while queued UI-thread work reads the flag.
   */
  @Volatile
  internal var expired = false

  /**
   * The expired check happens when the runnable runs, not when it is queued, so work queued before
   * expiry is still dropped.
   */
  private inline fun defer(crossinline runnable: () -> Unit) {
    ApplicationManager.getApplication().invokeLater {
      if (!expired) {
        runnable()
      }
    }
  }

  override fun onStatus(message: JupyterStatusMessage) {
    // IDLE and ERROR both count as the end of processing; STARTING is ignored.
    when (message.executionState) {
      JupyterExecutionState.IDLE, JupyterExecutionState.ERROR -> onTerminalStatus(message)
      JupyterExecutionState.BUSY -> onBusyStatus(message)
      JupyterExecutionState.STARTING -> {}
    }
  }

  /**
   * Written on the message thread and read by the idle timer coroutine, hence volatile.
   */
  @Volatile
  private var executeReplyReceived = false

  /**
   * Switched on by the first terminal status or execute reply and never switched off in this
   * class.
   */
  internal var isInactivityTrackingEnabled = false

  /**
   * Started by onTerminalStatus and cancelled by onExecuteReply; it lets a cell finish even if no
   * execute reply arrives.
   */
  private var pendingIdleTimer: Job? = null

  override fun onUpdateOutput(message: JupyterMessage) {
    ApplicationManager.getApplication().invokeLater(JupyterTaskCallbackOnUpdateOutputInlinedDeferClosure(this, this, message))
  }

  override fun onDisplayData(message: JupyterMessage) {
    ApplicationManager.getApplication().invokeLater(JupyterTaskCallbackOnDisplayDataInlinedDeferClosure(this, this, message))
  }

  override fun onClearOutput(message: JupyterMessage) {
    ApplicationManager.getApplication().invokeLater(JupyterTaskCallbackOnClearOutputInlinedDeferClosure(this, this, message))
  }

  override fun onExecuteReply(message: JupyterMessage) {
    // The flag is set before the timer is cancelled, so a timer that has already passed its delay
    // still sees the reply and does not finish the cell a second time.
    executeReplyReceived = true
    pendingIdleTimer?.cancel()

    isInactivityTrackingEnabled = true
    finalizeFlow.tryEmit(Unit)

    val payload = message.messageContent["payload"]
    if (payload != null) {
      processPayload(payload)
    }

    // A reply without a readable status is treated as ERROR.
    val executionStatus = message.getSafeExecutionStatus() ?: JupyterExecutionStatus.ERROR
    finishCellExecution(message, executionStatus)
  }

  /**
   * Only an array payload is scanned, and a non-object item ends the scan. For an entry such as
   * source "set_next_input", text "x = 1", replace false, it calls setNextInput(task, "x = 1",
   * false). Entries without text or replace are skipped.
   */
  private fun processPayload(payload: JsonNode) {
    val payloadArray = payload as? ArrayNode ?: return
    for (item in payloadArray) {
      val payloadObj = item as? ObjectNode ?: return
      val sourceNode = payloadObj["source"]?.asText()
      if (sourceNode != "set_next_input") continue

      val textNode = payloadObj["text"] ?: continue
      val text = textNode.asText() ?: continue
      val replaceNode = payloadObj["replace"] ?: continue
      val replace = replaceNode.asBoolean()

      JupyterCellOutputUtils.setNextInput(task, text, replace)
    }
  }

  // Finishes cell execution in UI
  internal fun finishCellExecution(message: JupyterMessage, executionStatus: JupyterExecutionStatus) {
    // Called by onExecuteReply and by the idle timer in onTerminalStatus.
    ApplicationManager.getApplication().invokeLater(JupyterTaskCallbackFinishCellExecutionInlinedDeferClosure(this, this, message, executionStatus))
  }

  private fun onBusyStatus(message: JupyterStatusMessage) {
    ApplicationManager.getApplication().invokeLater(JupyterTaskCallbackOnBusyStatusInlinedDeferClosure(this, this, message))
  }

  /**
   * Emits the finalize signal on every terminal status. If no reply has come yet, it waits 1000
   * ms. For example, idle at t and a reply at t+300 ms means the reply cancels the timer and the
   * status path does nothing more.
   */
  private fun onTerminalStatus(message: JupyterStatusMessage) {
    // finished processing
    isInactivityTrackingEnabled = true
    finalizeFlow.tryEmit(Unit)

    if (executeReplyReceived) return

    pendingIdleTimer = coroutineScope.launch {
      delay(WAIT_FOR_EXECUTE_REPLY_TIMEOUT)
      if (!executeReplyReceived) {
        // ExecuteReply invokes finishCellExecution with EDT context, so we need to do the same here
        withContext(Dispatchers.EDT, JupyterTaskCallbackOnTerminalStatusClosure1x1(message, this@JupyterTaskCallback))
      }
    }
  }

  /**
   * Returns when the cell pointer no longer resolves. With wait false, outputs and start time are
   * cleared at once. With wait true, clearing is only recorded in shouldClearCellsMap and carried
   * out by updateCellOutput when the next output arrives.
   */
  internal fun clearOutputs(data: JupyterExecutionCallbackData) {
    val cellIndex = data.cellPointer.get()?.ordinal ?: return
    val wait = JupyterClearOutputMessage(data.message).getWait()
    if (!wait) {
      val cell = data.task.notebookVirtualFile.notebook.getCell(cellIndex)
      cell.outputs = null
      cell.executionStartTime = null
    }
    else {
      shouldClearCellsMap.set(data.cellPointer, true)
    }
  }

  internal fun updateCellOutput(data: JupyterExecutionCallbackData) {
    // Output from a task that is no longer the cell's last task is dropped, so a rerun is not
    // polluted by an older run.
    if (data.isLastTaskForCell != true) return
    val cell = data.task.jupyterCell ?: return
    val notebook = data.task.notebookVirtualFile.notebook

    // remove both reads and consumes the deferred clear, so the clear applies to exactly one
    // following output.
    if (shouldClearCellsMap.remove(data.cellPointer) == true) {
      cell.outputs = null
      cell.executionStartTime = null
    }

    // Outputs are created lazily with the v4 schema on the first output after a clear.
    if (cell.outputs == null) {
      cell.outputs = JupyterOutputsBase(schema = V4JupyterOutputSchema)
    }

    cell.outputs!!.update(data.message)

    // Without a notebook session, the output is still stored, but the inlay, outputUpdated and
    // async tracking steps are skipped.
    val session = JupyterRuntimeService.getInstance(project).getNotebookSession(data.task.virtualFileForSession) ?: return
    JupyterInlayProgressStatusManager.getInstance(project).outputAdded(data.cellPointer, session)
    outputUpdated(notebook, data.cellPointer)
    if (JupyterCellOutputUtils.hasAsyncOutput(project, data.task, cell)) {
      messageTracker.asyncOutputArrived(data.cellPointer)
    }
  }

  /**
   * isCellEmpty is null when the data has no cell.
   */
  internal fun processCellCompletion(data: JupyterExecutionCallbackData) {
    val isCellEmpty = data.jupyterCell?.source.isNullOrEmpty()
    if (data.isLastTaskForCell == true) {
      handleExecutionForLastTask(data.jupyterCell, data, isCellEmpty)
    }
    data.message.parentHeader?.messageId?.let { messageId ->
      val isLastExecution = messageTracker.handleExecutionFinished(messageId)
      val underDebugger = JupyterDebugger.isUnderDebugger(project, data.task.notebookVirtualFile)
      if (isLastExecution && !underDebugger) {
      project.messageBus.syncPublisher(JupyterCellExecutionListener.TOPIC)
        .executionFinished(data.task.notebookVirtualFile)
      }
    }
  }

  /**
   * Sets the execution count only when the status is not ABORTED and the cell source is non-empty.
   * An aborted run or an empty cell gets null.
   */
  private fun handleExecutionForLastTask(cell: JupyterCell?, data: JupyterExecutionCallbackData, isCellEmpty: Boolean?) {
    val executionStatus = data.message.getSafeExecutionStatus()
    cell?.executing = false
    cell?.executionCount = if (executionStatus != JupyterExecutionStatus.ABORTED && isCellEmpty == false) {
      data.message.getExecutionCount()
    }
    else null

    // Each registered IntrospectionInfoReadyCallback extension receives the introspection info, if
    // the message carries any.
    data.message.getIntrospectionInfo()?.also {
      IntrospectionInfoReadyCallback.EP_NAME.extensionList.forEach { callback ->
        callback.introspectionInfoReady(project, it)
      }
    }

    // Uses the message's own timestamp when it has one, otherwise the current time.
    val endTime = JupyterCellOutputUtils.getMessageTime(data.message) ?: ZonedDateTime.now()
    lastStoppedTimeForCell.set(data.cellPointer, endTime)

    // Unlike onExecuteReply, a missing status is reported as OK here.
    val reportedStatus = data.message.getSafeExecutionStatus() ?: JupyterExecutionStatus.OK

    JupyterInlayProgressStatusManager.getInstance(project)
      .executionStopped(data.cellPointer, data.task.notebookVirtualFile, reportedStatus, endTime)
  }

  /**
   * Completes with true only for OK. complete returns false if the deferred was already completed,
   * so the first call decides the result.
   */
  internal fun completeResult(executionStatus: JupyterExecutionStatus): Boolean {
    return if (executionStatus == JupyterExecutionStatus.OK) {
      result.complete(true)
    }
    else {
      result.complete(false)
    }
  }

  /**
   * The collection runs until coroutineScope is cancelled.
   */
  private fun setupFinalizationFlowListener(): Job = coroutineScope.launch {
    finalizeFlow.collect(JupyterTaskCallbackSetupFinalizationFlowListenerClosure1x1(this@JupyterTaskCallback))
  }

  private var finalizeJob: Job? = null

  /**
   * Cancels the previous job first, so finalizeCallback runs one minute after the most recent call
   * rather than after the first.
   */
  internal fun restartTimer() {
    finalizeJob?.cancel()
    finalizeJob = coroutineScope.launch {
      delay(FINALIZE_CALLBACK_DELAY)
      finalizeCallback()
    }
  }

  /**
   * Only sets the flag. Already-launched coroutines keep running.
   */
  override fun expire() {
    expired = true
  }

  override fun dispose() {
    expire()
  }

  companion object {
    /**
     * One minute is the delay used by restartTimer, and 1000 ms is how long a terminal status
     * waits for an execute reply.
     */
    private val FINALIZE_CALLBACK_DELAY: Duration = 1.toDuration(DurationUnit.MINUTES)
    private const val WAIT_FOR_EXECUTE_REPLY_TIMEOUT = 1000L // ms
  }
}
