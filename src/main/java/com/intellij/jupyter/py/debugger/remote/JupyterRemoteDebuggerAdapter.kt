package com.intellij.jupyter.py.debugger.remote

import com.fasterxml.jackson.databind.JsonNode
import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterExecutionException
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionTask
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterMessageResultWaiter
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterExecutionCallbackAdapter
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessageBase
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessageChannel
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessageType
import com.intellij.jupyter.core.extensions.JupyterPsiCellExt.jupyterBackedVirtualFileOrThrow
import com.intellij.jupyter.py.debugger.JupyterDebugCellIdManager
import com.intellij.jupyter.py.debugger.JupyterPositionConverter
import com.intellij.jupyter.py.debugger.remote.JupyterRemoteDebugLog.LOG
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import com.intellij.xdebugger.frame.XValueChildrenList
import com.jetbrains.python.debugger.PyDebugValue
import com.jetbrains.python.debugger.PySourcePosition
import com.jetbrains.python.debugger.PyStackFrameInfo
import com.jetbrains.python.debugger.PyThreadInfo
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Debugs the cell of [process] with the kernel's own debugger, through the Jupyter debug protocol: debug_request messages
 * on the control channel carry the debug adapter protocol, its events come back as debug_event messages.
 */
class JupyterRemoteDebuggerAdapter(
  private val process: JupyterRemoteDebugProcess,
  private val notebookSessionSupplier: CompletableFuture<JupyterNotebookSession>,
) {
  /** The breakpoints of the debugged cell, by their line in the cell's code (from 1). */
  val registeredBreakpoints: ConcurrentHashMap<Int, XLineBreakpoint<*>> = ConcurrentHashMap()

  private val suspendedThreads = ConcurrentHashMap<String, PyThreadInfo>()
  private val nextSeq = AtomicInteger()

  /** The file the kernel runs the cell's code from, once the kernel has it. */
  @Volatile var sourcePath: String? = null
    private set

  /** Sets the kernel's debugger up, gives it the cell's code and breakpoints, then runs the cell; the session ends with it. */
  fun initialRun() {
    // Each request blocks for up to a minute waiting for its answer, so the whole run is on the IO
    // dispatcher.
    process.launch(Dispatchers.IO) {
      val code = JupyterDebugCellIdManager.extractCellTextAndRemoveFirstEmptyLine(process.cell)
      try {
        // The order the protocol requires: initialize, then attach, then the breakpoints, and
        // configurationDone last, before the code runs.
        request("initialize", mapOf("clientID" to "jupyter-notebook", "adapterID" to "python", "pathFormat" to "path",
                                    "linesStartAt1" to true, "columnsStartAt1" to true))
        request("attach", emptyMap())
        // dumpCell answers with the path the kernel keeps the code under. Breakpoints are set by
        // that path, so they can only be sent after this.
        sourcePath = request("dumpCell", mapOf("code" to code)).path("sourcePath").asText()
        synchronizeBreakpoints()
        request("configurationDone", emptyMap())
        // The same text that was dumped runs here, so its lines match the breakpoints set on it.
        JupyterMessageResultWaiter(process.getProject(), process.cell.jupyterBackedVirtualFileOrThrow, code, null)
          .executeAndWait(JupyterExecutionTask.Options(JupyterExecutionTask.Purpose.DEBUG, process.cellPointer))
      }
      catch (e: Exception) {
        LOG.warn(e)
        process.session.reportError(JupyterBundle.message("Jupyter.debugger.failed.to.connect", e.message ?: e.toString()))
      }
      finally {
        // In finally, so the session ends both when the cell has run and when setup failed.
        process.session.stop()
      }
    }
  }

  /** Gives the kernel the breakpoints of the cell; before the kernel has the cell's code they wait for it. */
  fun synchronizeBreakpoints() {
    // Before dumpCell there is no path; the breakpoints stay in registeredBreakpoints and
    // initialRun sends them once the path is known.
    val path = sourcePath ?: return
    // setBreakpoints replaces every breakpoint of the source, so all of the cell's lines are sent
    // each time, even when only one changed.
    request("setBreakpoints", mapOf("source" to mapOf("path" to path), "breakpoints" to registeredBreakpoints.keys.sorted().map { mapOf("line" to it) }))
  }

  /** The notebook position of a place in the kernel: a line of the debugged cell's code. */
  fun toNotebookPosition(position: PySourcePosition): XSourcePosition? =
    if (position.file != sourcePath) null
    else JupyterPositionConverter.createNotebookPosition(process.getProject(), process.cellVirtualFile, process.cellPosition.start.line + position.line)

  fun getThreads(): MutableCollection<PyThreadInfo> = suspendedThreads.values

  fun evaluate(expression: String, frameId: Int): PyDebugValue {
    val body = request("evaluate", mapOf("expression" to expression, "frameId" to frameId, "context" to "repl"))
    // A positive variablesReference means the result has children. It has no container, so its
    // container reference is 0.
    return JupyterRemotePyDebugValue(expression, body.path("type").asText(null), body.path("result").asText(), body.path("variablesReference").asInt(), 0, null, process)
  }

  /** The local variables of the frame. */
  fun loadFrame(frameId: Int): XValueChildrenList {
    // The first scope is taken as the locals. A frame without scopes shows no variables.
    val locals = request("scopes", mapOf("frameId" to frameId)).path("scopes").firstOrNull() ?: return XValueChildrenList()
    return variables(locals.path("variablesReference").asInt(), null)
  }

  fun loadVariable(variable: PyDebugValue): XValueChildrenList =
    (variable as? JupyterRemotePyDebugValue)?.let { variables(it.variablesReference, it) } ?: XValueChildrenList()

  fun setVariable(variable: JupyterRemotePyDebugValue, expression: String) {
    // The protocol names a variable within its container, so the container's reference is sent,
    // not the variable's own.
    val body = request("setVariable", mapOf("variablesReference" to variable.containerReference, "name" to variable.name, "value" to expression))
    variable.value = body.path("value").asText()
  }

  fun resume(threadId: Int) = threadRequest("continue", threadId)

  fun stepOver(threadId: Int) = threadRequest("next", threadId)

  fun stepInto(threadId: Int, @Suppress("UNUSED_PARAMETER") frameId: Int) = threadRequest("stepIn", threadId)

  /** Detaches the kernel's debugger; the kernel goes on. */
  fun handleStop() {
    // With no kernel session yet there is nothing to detach, and request would wait up to a minute
    // for one.
    if (!notebookSessionSupplier.isDone) return
    try {
      request("disconnect", mapOf("restart" to false, "terminateDebuggee" to false))
    }
    catch (e: Exception) {
      // Only logged, because the kernel may be gone already and stopping must go on.
      LOG.info("The kernel's debugger did not detach: ${e.message}")
    }
  }

  private fun threadRequest(command: String, threadId: Int) {
    // Removed before the request is sent, so the thread is not listed as stopped while it runs.
    suspendedThreads.remove(threadId.toString())
    process.launch(Dispatchers.IO) { request(command, mapOf("threadId" to threadId)) }
  }

  private fun variables(reference: Int, parent: PyDebugValue?): XValueChildrenList = XValueChildrenList().apply {
    for (variable in request("variables", mapOf("variablesReference" to reference)).path("variables")) {
      add(JupyterRemotePyDebugValue(variable.path("name").asText(), variable.path("type").asText(null), variable.path("value").asText(),
                                    variable.path("variablesReference").asInt(), reference, parent, process))
    }
  }

  /** A stop of a thread: its frames are asked for off the thread that delivers the kernel's messages. */
  private fun onEvent(event: JsonNode) {
    // Only stops are handled; every other event is ignored.
    if (event.path("event").asText() != "stopped") return
    // stackTrace blocks until its reply comes, and waiting on the thread that delivers the replies
    // could hold that reply back.
    process.launch(Dispatchers.IO) {
      val threadId = event.path("body").path("threadId").asInt()
      val frames = request("stackTrace", mapOf("threadId" to threadId)).path("stackFrames").map {
        PyStackFrameInfo(threadId.toString(), it.path("id").asText(), it.path("name").asText(), PySourcePosition(it.path("source").path("path").asText(), it.path("line").asInt()))
      }
      // Any reason other than these four is shown as a pause.
      val reason = when (event.path("body").path("reason").asText()) {
        "breakpoint" -> StopReason.BREAKPOINT
        "step" -> StopReason.STEP
        "exception" -> StopReason.EXCEPTION
        "entry" -> StopReason.ENTRY
        else -> StopReason.PAUSE
      }
      // The stop reason is passed as its ordinal.
      val thread = PyThreadInfo(threadId.toString(), "Thread $threadId", frames, reason.ordinal)
      suspendedThreads[thread.id] = thread
      process.threadSuspended(thread, true)
    }
  }

  /** Sends a request of the debug adapter protocol and waits for its answer's body. */
  private fun request(command: String, arguments: Map<String, Any?>): JsonNode {
    // Also waits for the kernel session, for at most 60 seconds; a timeout throws.
    val session = notebookSessionSupplier.get(REPLY_TIMEOUT_SECONDS, TimeUnit.SECONDS)
    val content = jackson.createObjectNode().put("type", "request").put("seq", nextSeq.incrementAndGet()).put("command", command)
    content.set<JsonNode>("arguments", jackson.valueToTree(arguments))
    val reply = CompletableFuture<JsonNode>()
    // The kernel sends its events as answers to the last request of the control channel, so each request's callback
    // stays to hear them.
    session.kernelClient.sendMessage(JupyterMessageBase.create(JupyterMessageType.DEBUG_REQUEST, JupyterMessageChannel.CONTROL, session.sessionId.id, content),
                                     object : JupyterExecutionCallbackAdapter() {
                                       override fun onDebugReply(message: JupyterMessage) {
                                         reply.complete(message.messageContent)
                                       }

                                       override fun onDebugEvent(message: JupyterMessage) = onEvent(message.messageContent)
                                     })
    val answer = reply.get(REPLY_TIMEOUT_SECONDS, TimeUnit.SECONDS)
    // A failed answer throws with the command and the kernel's message, as in "setBreakpoints:
    // <message>".
    if (!answer.path("success").asBoolean()) throw JupyterExecutionException("$command: ${answer.path("message").asText()}")
    return answer.path("body")
  }

  private companion object {
    /**
     * Bounds each wait, both for the kernel session and for each answer.
     */
    const val REPLY_TIMEOUT_SECONDS = 60L
  }
}
