/*
 * Connects one notebook file to one kernel on a Jupyter server and routes the kernel's messages
 * back to the code that sent each request. Outgoing requests register execution callbacks under
 * their message id and then go out over a single websocket client, which is created lazily and
 * shared by all senders. Incoming messages pass through comm handlers, the web front-end gateway,
 * input-request dialogs, shutdown handling and display-id rewriting before reaching the callbacks
 * registered under their parent id. Restart and session deletion clear the callback and display
 * maps; deletion also closes the shared websocket client.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.core

import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterKernelTerminatedException
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterKernelCommunicationClient
import com.intellij.jupyter.core.jupyter.connections.execution.PreExecutionSourceModifier
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterCommMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterDebugStatusMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterExecuteRequestMessageBuilder
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterExecutionState
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterInputReplyMessageBuilder
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterInputRequestMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessageBase
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessageChannel
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessageHeaderBase
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessageId
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessageType
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterStatusMessage
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterRuntimeService
import com.intellij.jupyter.core.jupyter.connections.http.JupyterRestClientErrorResponseException
import com.intellij.jupyter.core.jupyter.connections.server.JupyterServer
import com.intellij.jupyter.core.jupyter.connections.ws.JupyterWebSocketClientClosedException
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.CommStorage
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.JupyterWebFrontEndGateway
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchBackground
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchEdt
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.client.JupyterWebViewClient
import com.intellij.jupyter.core.jupyter.messages.JupyterKernelToFrontEndApi
import com.intellij.jupyter.core.jupyter.nbformat.JupyterKernelSpec
import com.intellij.jupyter.core.jupyter.nbformat.JupyterStreamOutput
import com.intellij.jupyter.core.jupyter.notification.JupyterNotification
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogBuilder
import com.intellij.openapi.ui.DialogWrapper.Companion.CANCEL_EXIT_CODE
import com.intellij.openapi.ui.DialogWrapper.Companion.OK_EXIT_CODE
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.dsl.builder.panel
import com.intellij.util.SmartFMap
import com.intellij.util.concurrency.AppExecutorUtil
import com.intellij.util.concurrency.ThreadingAssertions
import com.intellij.util.containers.ContainerUtil
import java.lang.ref.WeakReference
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import javax.swing.JPasswordField
import javax.swing.JTextArea
import javax.swing.text.JTextComponent

/**
 * Messages for which this client registered callbacks are matched to them by message id; replies
 * with no parent id are only logged.
 */
class JupyterKernelClient internal constructor(
  project: Project,
  private val kernelSpec: JupyterKernelSpec,
  private val jupyterServer: JupyterServer,
  private val kernelId: String,
  private val sessionId: JupyterNotebookSessionId,
  private val frontEndApi: JupyterKernelToFrontEndApi,
  private val virtualFile: VirtualFile,
) {
  /**
   * Held weakly so this client does not keep a closed project alive; each use checks for null.
   */
  private val projectRef = WeakReference(project)
  /**
   * Holds an immutable map swapped as a whole, so incoming comm messages can look up a handler
   * without taking a lock.
   */
  private val commHandlerByCommId = AtomicReference<SmartFMap<String, (JupyterCommMessage) -> Unit>>(
    SmartFMap.emptyMap()
  )
  /**
   * Guards creation, reset and detaching of webSocketClient.
   */
  private var lock = Object()

  private val webFrontEndGateway = JupyterWebFrontEndGateway(frontEndApi)

  /**
   * Null until the first send, and again after a closed connection or deleteSession, so the next
   * send opens a new connection.
   */
  private var webSocketClient: CompletableFuture<JupyterKernelCommunicationClient>? = null

  /**
   * Keyed by the id of the request message; incoming messages are matched through their parent
   * header id.
   */
  private val callbacks: MutableMap<JupyterMessageId, MutableList<JupyterExecutionCallback>> = ConcurrentHashMap()

  /**
   * Written from the socket thread by status and debug events and read on the EDT, hence volatile.
   */
  @Volatile
  var executionState: JupyterExecutionState? = null
    private set

  /**
   * Maps a display id to every request whose output created or reused that display, so later
   * updates can reach all of them.
   */
  private val displayIdToParentIds = mutableMapOf<String, Set<JupyterMessageId>>()
  private val msgIdToDisplayId = mutableMapOf<JupyterMessageId, String>()

  @Throws(JupyterKernelTerminatedException::class)
  fun execute(
    code: String,
    sessionId: JupyterNotebookSessionId,
    onMessageCreated: (JupyterMessageId) -> Unit,
    executionCallbacks: List<JupyterExecutionCallback>,
    silent: Boolean,
  ) {
    // The project is needed to amend the source, so execution fails fast once it is gone.
    val project = projectRef.get()
    check(project != null && !project.isDisposed) { "Project was disposed" }
    val amendedCode = PreExecutionSourceModifier.amendSource(project, sessionId, kernelSpec, code)
    val message = JupyterExecuteRequestMessageBuilder(amendedCode, sessionId, silent = silent).build()

    // Runs before sending, so the caller knows the id before any reply can arrive.
    onMessageCreated(message.header.messageId)

    for (it in executionCallbacks) {
      // Each callback removes only itself when finalized; the list entry goes once all are
      // removed.
      it.finalizeCallback = { stopListeningMessageReply(message.header.messageId, it) }
    }
    // Registered before sending so that no early reply arrives with no callback to receive it.
    callbacks[message.header.messageId] = ContainerUtil.createConcurrentList(executionCallbacks)
    sendMessageOverWebSocket(message)
  }

  private fun stopListeningMessageReply(messageId: JupyterMessageId, callback: JupyterExecutionCallback) {
    // Requests that own a display id keep their callbacks, because later update_display_data
    // messages are redirected to them by handleDisplayId.
    if (msgIdToDisplayId.containsKey(messageId)) return
    callbacks[messageId]?.remove(callback)
    if (callbacks[messageId]?.isEmpty() == true) {
      callbacks.remove(messageId)
    }
  }

  /**
   * Replaces any callback list already stored under the same message id; with a null callback
   * replies are not tracked.
   */
  @Throws(JupyterKernelTerminatedException::class)
  fun sendMessage(message: JupyterMessage, callback: JupyterExecutionCallback?) {
    if (callback != null) {
      val id = message.header.messageId
      val list = ContainerUtil.createConcurrentList<JupyterExecutionCallback>()
      callback.finalizeCallback = { stopListeningMessageReply(message.header.messageId, callback) }
      list.add(callback)
      callbacks[id] = list
    }
    sendMessageOverWebSocket(message)
  }

  /**
   * Marks the kernel busy before any status message arrives; a remote disconnect only notifies the
   * user while the state is BUSY.
   */
  fun setBusyState() {
    executionState = JupyterExecutionState.BUSY
  }

  /**
   * Retries once on a closed websocket: the shared client is dropped and the second attempt, with
   * canRepeat false, builds a new one or rethrows.
   */
  private fun sendMessageOverWebSocket(message: JupyterMessage, canRepeat: Boolean = true) {
    try {
      unwrapExecutionException {
        // Blocks the calling thread until the connection is ready, for at most one hour.
        val session = getOrCreateWebSocketClientPromise().get(1, TimeUnit.HOURS)
        // With no session the message cannot be sent, so its callbacks are finalized and
        // unregistered instead of waiting forever.
        if (session == null) {
          finalizeAllCallbacks(message.header.messageId)
        }
        session?.send(message)
      }
    }
    catch (err: JupyterRestClientErrorResponseException) {
      // A 404 from the server means the kernel no longer exists; other REST errors are rethrown
      // unchanged.
      throw if (err.code == 404) {
        JupyterKernelTerminatedException()
      }
      else {
        err
      }
    }
    catch (err: JupyterWebSocketClientClosedException) {
      // Listeners are told only when the message carries a session id.
      projectRef.get()?.let { project ->
        message.header.sessionId?.let { sessionId ->
          project.messageBus.syncPublisher(JupyterKernelClientListener.TOPIC).onWebSocketClosed(sessionId)
        }
      }
      if (!canRepeat) throw err
      synchronized(lock) {
        webSocketClient = null
      }
      sendMessageOverWebSocket(message, false)
    }
  }

  /**
   * Only the first caller starts the connection, on the application thread pool; later callers
   * share the same future.
   */
  private fun getOrCreateWebSocketClientPromise() = synchronized(lock) {
    if (webSocketClient == null) {
      webSocketClient = CompletableFuture.supplyAsync(
        {
          jupyterServer.client.createWebSocketClientForKernel(
            kernelId = kernelId,
            websocketId = sessionId,
            messageHandler = JupyterKernelClientGetOrCreateWebSocketClientPromiseClosure1x1x1(this),
            errorHandler = JupyterKernelClientGetOrCreateWebSocketClientPromiseClosure1x1x2(this),
          )
        },
        AppExecutorUtil.getAppExecutorService()
      )
    }

    webSocketClient!!
  }

  internal fun onWebSocketClosed(code: Int, reason: String, remote: Boolean) {
    // Closes started by this side, such as deleteSession, leave the runtime in place.
    if (remote) {
      clearRuntimeOnExternalInterruptAndNotifyIsDisconnected()
    }
  }

  /**
   * A message stops at the first stage that claims it: comm handler, web gateway, then display-id
   * handling; otherwise it goes to the callbacks of its parent request.
   */
  internal fun processWebSocketRawMessage(message: JupyterMessage) {
    val parentMessageId = message.parentHeader?.messageId
    if (message.header.messageType == JupyterMessageType.COMM_MSG) {
      val jupyterCommMessage = JupyterCommMessage(message)
      val commId = jupyterCommMessage.commId
      commHandlerByCommId.get()[commId]?.let {
        it(jupyterCommMessage)
        return
      }
    }

    val processed = webFrontEndGateway.processMessage(message)
    if (processed) return

    // The dialog runs on the EDT while processing continues, so the parent's callbacks also
    // receive the same input request.
    if (message.header.messageType == JupyterMessageType.INPUT_REQUEST) {
      launchEdt {
        onInputRequest(JupyterInputRequestMessage(message))
      }
    }
    if (message.header.messageType == JupyterMessageType.SHUTDOWN_REPLY) {
      // A reply to a shutdown this side asked for clears the runtime without notifying; any other
      // shutdown reply notifies.
      val replyToShutdownRequest = message.parentHeader?.messageType == JupyterMessageType.SHUTDOWN_REQUEST
      clearRuntimeOnExternalInterruptAndNotifyIsDisconnected(!replyToShutdownRequest)
    }

    if (message.parentHeader != null && message.channel == JupyterMessageChannel.IOPUB
        && message.header.messageType in setOf(JupyterMessageType.DISPLAY_DATA, JupyterMessageType.UPDATE_DISPLAY_DATA, JupyterMessageType.EXECUTE_RESULT)) {
      val displayId = getDisplayId(message)
      if (!displayId.isNullOrBlank()) {
        val isHandled = handleDisplayId(displayId, message)
        if (isHandled) return
      }
    }

    if (parentMessageId == null) {
      LOG.info("Jupyter message arrived, but not processed because parent message id is absent: $message")
    }
    else {
      // Callbacks listening on ANY channel, or on the message's own channel, receive it.
      forAllCallbacks(parentMessageId) {
        if (it.channel == JupyterMessageChannel.ANY || it.channel == message.channel) {
          processMessageCallBack(message, it)
        }
      }
    }
  }

  private fun finalizeAllCallbacks(messageId: JupyterMessageId) {
    forAllCallbacks(messageId) { it.finalizeCallback() }
  }

  /**
   * Iterates a snapshot, because an action may finalize a callback and remove it from the live
   * list.
   */
  private fun forAllCallbacks(messageId: JupyterMessageId, action: (JupyterExecutionCallback) -> Unit) {
    callbacks[messageId]?.let {
      for (callback in it.toList()) {
        action(callback)
      }
    }
  }

  /**
   * Returns true when the message was fully handled here. Example: request A shows display "d1",
   * so d1 maps to {A} and A's callbacks get it. Request B then sends update_display_data for "d1":
   * a copy retyped as an update, with parent A, goes to A's callbacks and the original stops. If B
   * instead sent display_data, A gets the update copy, d1 becomes {A, B} and B's callbacks also
   * receive it.
   */
  private fun handleDisplayId(displayId: String, message: JupyterMessage): Boolean {
    val parent = message.parentHeader ?: return false
    val msgId = parent.messageId
    val messageIds = displayIdToParentIds[displayId]
    if (!messageIds.isNullOrEmpty()) {
      for (parentId in messageIds) {
        message.json.deepCopy()
        val copy = message.json.deepCopy()
        // The copy shares the binary buffers but has its own JSON, so editing it leaves the
        // original message unchanged.
        val newMessage = JupyterMessageBase(copy, message.buffers, (message as JupyterMessageBase).schema)
        (newMessage.header as JupyterMessageHeaderBase).messageType = JupyterMessageType.UPDATE_DISPLAY_DATA
        (newMessage.parentHeader as? JupyterMessageHeaderBase)?.messageId = parentId
        (newMessage
          .messageContent["transient"] as? ObjectNode)
          ?.remove("display_id")
        // The display id was removed from the copy, so this recursive call skips display-id
        // handling and goes to parent A's callbacks.
        processWebSocketRawMessage(newMessage)
      }
    }
    // Updates reuse an existing display and do not make their own request an owner of it.
    if (message.header.messageType == JupyterMessageType.UPDATE_DISPLAY_DATA) return true
    displayIdToParentIds.getOrPut(displayId) { emptySet() }
      .plus(msgId)
      .let {
        displayIdToParentIds[displayId] = it
        msgIdToDisplayId[msgId] = displayId
      }
    return false
  }

  private fun processMessageCallBack(message: JupyterMessage, callback: JupyterExecutionCallback) {
    when (message.header.messageType) {
      JupyterMessageType.STATUS -> {
        val statusMessage = JupyterStatusMessage(message)
        // A status message also updates executionState, once for each matching callback.
        executionState = statusMessage.executionState
        callback.onStatus(statusMessage)
      }
      JupyterMessageType.EXECUTE_INPUT -> {
        callback.onExecuteInput(message)
      }
      JupyterMessageType.STREAM -> {
        if (LOG.isDebugEnabled) {
          LOG.debug(JupyterStreamOutput.fromMessage(message).text.joinToString("\n"))
        }
        callback.onUpdateOutput(message)
      }
      JupyterMessageType.EXECUTE_RESULT -> {
        callback.onUpdateOutput(message)
      }
      JupyterMessageType.EXECUTE_REPLY -> {
        callback.onExecuteReply(message)
      }
      JupyterMessageType.UPDATE_DISPLAY_DATA -> {
        callback.onUpdateOutput(message)
      }
      JupyterMessageType.DISPLAY_DATA -> {
        callback.onDisplayData(message)
      }
      JupyterMessageType.COMM_INFO_REPLY -> {
        callback.onCommInfoReply(message)
      }
      JupyterMessageType.INPUT_REQUEST -> {
        callback.onInputRequest(JupyterInputRequestMessage(message))
      }
      JupyterMessageType.ERROR -> {
        callback.onUpdateOutput(message)
      }
      JupyterMessageType.CLEAR_OUTPUT -> {
        callback.onClearOutput(message)
      }
      JupyterMessageType.INSPECT_REPLY -> {
        callback.onInspectReply(message)
      }
      JupyterMessageType.COMPLETE_REPLY -> {
        callback.onCompleteReply(message)
      }
      JupyterMessageType.DEBUG_REQUEST -> callback.onDebugRequest(message)
      JupyterMessageType.DEBUG_REPLY -> callback.onDebugReply(message)
      JupyterMessageType.DEBUG_EVENT -> {
        val debugStatusEvent = JupyterDebugStatusMessage(message)
        // Debug events carry an execution state too, which replaces the current one.
        executionState = debugStatusEvent.executionState
        callback.onDebugEvent(message)
      }
      JupyterMessageType.KERNEL_INFO_REPLY -> {
        callback.onKernelInfoReply(message)
      }
      else -> {
        LOG.debug("Jupyter message arrived, but not processed: $message")
      }
    }
  }

  /**
   * Shows a prompt for kernel input; the answer or the cancel is passed to background work so the
   * EDT is not blocked by the send.
   */
  private fun onInputRequest(message: JupyterInputRequestMessage) {
    ThreadingAssertions.assertEventDispatchThread()
    val prompt = message.prompt ?: JupyterBundle.message("jupyter.enter.value")
    // Password prompts use a masked single-line field; other prompts use a scrollable multi-line
    // area.
    val textComponent: JTextComponent = if (message.isPassword) JPasswordField(30) else JTextArea(7, 50)
    val panel = panel {
      row(prompt) {}
      if (message.isPassword) {
        row { cell(textComponent) }
      }
      else {
        row { cell(JBScrollPane(textComponent)) }
      }
    }
    val builder = DialogBuilder(projectRef.get()).centerPanel(panel)
      .dimensionKey("jupyter.input.request.dialog")
      .title(JupyterBundle.message("jupyter.input.request.dialog"))
    builder.setOkOperation {
      launchBackground(JupyterKernelClientOnInputRequestClosure1x1x1(this, message, textComponent))
      builder.dialogWrapper.close(OK_EXIT_CODE)
    }
    builder.setCancelOperation {
      launchBackground(JupyterKernelClientOnInputRequestClosure1x2x1(this))
      builder.dialogWrapper.close(CANCEL_EXIT_CODE)
    }
    // Shown without modality, so the IDE stays usable while the prompt is open.
    builder.showModal(false)
  }

  suspend fun interrupt() {
    jupyterServer.client.interrupt(kernelId)
  }

  /**
   * The reply reuses the session id from the request's header; without one nothing is sent and an
   * error is logged.
   */
  internal fun sendResult(message: JupyterInputRequestMessage, variable: String) {
    val sessionId = message.header.sessionId
    if (sessionId == null) {
      LOG.error("Session id is not defined")
      return
    }
    val inputReplyMessage = JupyterInputReplyMessageBuilder(variable, sessionId)
      .build()
    sendMessage(inputReplyMessage, null)
  }

  suspend fun restart() {
    // Pending callbacks are dropped without being finalized, and display ownership is forgotten,
    // before the server restarts the kernel.
    callbacks.clear()
    displayIdToParentIds.clear()
    msgIdToDisplayId.clear()
    jupyterServer.client.restart(kernelId)
  }

  suspend fun deleteSession() {
    callbacks.clear()
    displayIdToParentIds.clear()
    msgIdToDisplayId.clear()
    // Only web view front ends keep comm state per file, so only they need it cleared.
    if (frontEndApi is JupyterWebViewClient) {
      frontEndApi.virtualFile?.let { CommStorage.getOrInit(it).clear() }
    }

    // The client is detached under the lock and closed once its future completes, so a new send
    // after this opens a fresh connection.
    synchronized(lock) {
      val oldClient = webSocketClient
      webSocketClient = null
      oldClient
    }?.thenApply { it?.close() }

    try {
      jupyterServer.client.deleteSession(sessionId)
    }
    catch (e: Exception) {
      if (LOG.isDebugEnabled) {
        LOG.debug("Error occurred on deleting Jupyter session $sessionId", e)
      }
    }
  }

  /**
   * Unwraps nested ExecutionExceptions so callers can catch the real error; for example
   * ExecutionException(ExecutionException(closed)) throws the closed-websocket exception. If a
   * wrapper has no cause, that wrapper is thrown.
   */
  private inline fun <T> unwrapExecutionException(handler: () -> T): T {
    return try {
      handler()
    }
    catch (err: ExecutionException) {
      var newErr: Throwable = err
      do {
        newErr = newErr.cause ?: throw newErr
      }
      while (newErr is ExecutionException)

      throw newErr
    }
  }

  private fun clearRuntimeOnExternalInterruptAndNotifyIsDisconnected(notify: Boolean = true) {
    val project = projectRef.get() ?: return
    val instance = JupyterRuntimeService.getInstance(project)
    // The runtime is cleared at once, but the notification decision waits for the EDT and reads
    // the state then.
    instance.clearRuntime(virtualFile)
    launchEdt {
      if (executionState != JupyterExecutionState.BUSY) return@launchEdt
      // An empty name is used when the connection has no config.
      val configName = jupyterServer.connectionParameters.config?.name ?: ""
      if (notify) {
        JupyterNotification.notifyDisconnect(projectRef.get(), configName)
      }
    }
  }

  /**
   * Reads content.transient.display_id and yields null when either level is missing or transient
   * is not an object.
   */
  private fun getDisplayId(displayIdMessage: JupyterMessage) =
    (displayIdMessage.messageContent.get("transient") as? ObjectNode)?.get("display_id")?.asText()

  companion object {
    private val LOG = Logger.getInstance(JupyterKernelClient::class.java)
  }
}
