// Stand-in for the Python plug-in's debug process: the IDE's end of pydevd's line protocol, on a socket that the debugged
// Python process connects to. On connection it sends the version, the breakpoints and CMD_RUN; suspended threads go to the
// session as stops; frames and expressions are asked for with CMD_GET_FRAME and CMD_EVALUATE_EXPRESSION.
package com.jetbrains.python.debugger

import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.ui.ConsoleView
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.execution.ui.ExecutionConsole
import com.intellij.notification.NotificationGroup
import com.intellij.notification.NotificationGroupManager
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebuggerUtil
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.breakpoints.XBreakpointHandler
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import com.intellij.xdebugger.evaluation.XDebuggerEditorsProvider
import com.intellij.xdebugger.frame.XStackFrame
import com.intellij.xdebugger.frame.XSuspendContext
import com.intellij.xdebugger.frame.XValueChildrenList
import com.jetbrains.python.debugger.pydev.ProtocolParser
import com.jetbrains.python.tables.TableCommandParameters
import com.jetbrains.python.tables.TableCommandType
import java.io.IOException
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Ignores multiProcess and takes one connection, where the Python plug-in's process can also debug
 * the subprocesses that a multiprocess run starts.
 */
open class PyDebugProcess(
  session: XDebugSession,
  private val serverSocket: ServerSocket,
  private val executionConsole: ExecutionConsole,
  private val handler: ProcessHandler?,
  @Suppress("unused") private val multiProcess: Boolean,
) : XDebugProcess(session), PyFrameAccessor {
  /** Positions of the IDE to the Python process's and back; by default the process runs the IDE's files. */
  protected var myPositionConverter: PyPositionConverter = object : PyPositionConverter {
    override fun convertToPython(position: XSourcePosition) = PySourcePosition(position.file.path, position.line + 1)

    override fun convertFromPython(position: PySourcePosition, frameName: String?): XSourcePosition? =
      XDebuggerUtil.getInstance().createPosition(LocalFileSystem.getInstance().findFileByPath(position.file), position.line - 1)
  }

  protected val connectionMessage: String = "Waiting for the Python process to connect"
  protected val connectionTitle: String = "Python debugger"

  @Volatile var isConnected: Boolean = false
    private set

  @Volatile private var socket: Socket? = null
  private val nextSeq = AtomicInteger()
  private val replies = ConcurrentHashMap<Int, CompletableFuture<String>>()
  private val breakpoints = CopyOnWriteArrayList<XLineBreakpoint<*>>()

  override val breakpointHandlers: Array<out XBreakpointHandler<*>> = arrayOf(object : XBreakpointHandler<XLineBreakpoint<*>>(PyLineBreakpointType::class.java) {
    override fun registerBreakpoint(breakpoint: XLineBreakpoint<*>) {
      breakpoints += breakpoint
      if (isConnected) sendBreakpoint(breakpoint)
    }

    override fun unregisterBreakpoint(breakpoint: XLineBreakpoint<*>, temporary: Boolean) {
      // Only drops the breakpoint from the list. The Python plug-in also tells pydevd to remove
      // it, but this sends nothing, so a connected process still stops there, and threadSuspended
      // reports it as a plain stop because the list no longer has it.
      breakpoints -= breakpoint
    }
  })

  override val editorsProvider: XDebuggerEditorsProvider = PyDebuggerEditorsProvider()

  override fun getProject(): Project = session.project

  override fun doGetProcessHandler(): ProcessHandler? = handler

  override fun createConsole(): ExecutionConsole = executionConsole

  val currentFrameSourcePosition: XSourcePosition? get() = session.currentStackFrame?.sourcePosition

  override fun sessionInitialized() = waitForConnection(connectionMessage, connectionTitle)

  /** Waits in the background for the Python process to connect, then runs the protocol until the connection ends. */
  protected fun waitForConnection(message: String, title: String) {
    printToConsole("$title: $message\n", ConsoleViewContentType.SYSTEM_OUTPUT)
    // The connection is work of the application, as the IDE's debugger reads it on a pooled thread.
    ApplicationManager.getApplication().coroutineScope.launch(Dispatchers.IO + CoroutineName(title)) {
      try {
        val connection = serverSocket.accept().also { socket = it }
        send(CMD_VERSION, "1.1\tUNIX\tID")
        breakpoints.forEach(::sendBreakpoint)
        send(CMD_RUN, "")
        isConnected = true
        afterConnect()
        readMessages(connection)
      }
      catch (_: IOException) {
        // The socket was closed by stop(), or the process went away.
      }
      finally {
        isConnected = false
        replies.values.forEach { it.completeExceptionally(IOException("The Python process disconnected")) }
        handler?.destroyProcess()
      }
    }
  }

  /** Runs once the Python process has connected and got the breakpoints. */
  protected open fun afterConnect() {}

  open fun showWarning(warningId: String?) {}

  fun printToConsole(text: String, contentType: ConsoleViewContentType) {
    (executionConsole as? ConsoleView)?.print(text, contentType)
  }

  private fun readMessages(connection: Socket) {
    val reader = connection.getInputStream().bufferedReader(Charsets.UTF_8)
    while (true) {
      val parts = (reader.readLine() ?: return).split('\t', limit = 3)
      if (parts.size < 3) continue
      val text = URLDecoder.decode(parts[2], Charsets.UTF_8)
      val reply = replies.remove(parts[1].toInt())
      when {
        reply != null && parts[0].toInt() == CMD_ERROR -> reply.completeExceptionally(IOException(text))
        reply != null -> reply.complete(text)
        parts[0].toInt() == CMD_THREAD_SUSPEND -> threadSuspended(ProtocolParser.parseThreadSuspended(text))
      }
    }
  }

  private fun threadSuspended(thread: PyThreadInfo) {
    val frames = thread.frames.map { PyStackFrame(project, this, thread.id, it, myPositionConverter.convertFromPython(it.position, it.name)) }
    val context = PySuspendContext(PyExecutionStack(thread, frames.firstOrNull()))
    val position = frames.firstOrNull()?.sourcePosition
    val breakpoint = breakpoints.firstOrNull { position != null && it.file == position.file && it.line == position.line }
    if (thread.stopReason == CMD_SET_BREAK && breakpoint != null) session.breakpointReached(breakpoint, null, context)
    else session.positionReached(context)
  }

  private fun sendBreakpoint(breakpoint: XLineBreakpoint<*>) {
    val position = breakpoint.sourcePosition?.let { myPositionConverter.convertToPython(it) } ?: return
    send(CMD_SET_BREAK, "${breakpoints.indexOf(breakpoint) + 1}\tpython-line\t${position.file}\t${position.line}\tNone\tNone\tNone\tNone\tFalse")
  }

  private fun send(command: Int, text: String, seq: Int = nextSeq.addAndGet(2)) {
    val connection = socket ?: throw IOException("The Python process is not connected")
    synchronized(connection) { connection.getOutputStream().apply { write("$command\t$seq\t$text\n".toByteArray()); flush() } }
  }

  private fun request(command: Int, text: String): String {
    val seq = nextSeq.addAndGet(2)
    val reply = CompletableFuture<String>().also { replies[seq] = it }
    send(command, text, seq)
    return reply.get(REPLY_TIMEOUT_SECONDS, TimeUnit.SECONDS)
  }

  private fun threadCommand(command: Int, context: XSuspendContext?) {
    val frame = context?.activeExecutionStack?.topFrame as? PyStackFrame ?: return
    send(command, frame.getThreadId())
  }

  override fun resume(context: XSuspendContext?) = threadCommand(CMD_THREAD_RUN, context)

  override fun startStepOver(context: XSuspendContext?) = threadCommand(CMD_STEP_OVER, context)

  override fun startStepInto(context: XSuspendContext?) = threadCommand(CMD_STEP_INTO, context)

  override fun startStepOut(context: XSuspendContext?) = threadCommand(CMD_STEP_RETURN, context)

  /** Ends the connection; the process handler then hears that the debugged process is gone. */
  override fun stop() {
    isConnected = false
    serverSocket.close()
    socket?.close()
  }

  override fun evaluate(expression: String?, execute: Boolean, doTrunc: Boolean): PyDebugValue {
    val frame = session.currentStackFrame as? PyStackFrame ?: throw IOException("The debugger is not stopped")
    val text = "${frame.getThreadId()}\t${frame.frameId}\tLOCAL\t${expression.orEmpty().replace("\n", "@LINE@")}\t${if (doTrunc) 1 else 0}"
    return ProtocolParser.parseValues(request(if (execute) CMD_EXEC_EXPRESSION else CMD_EVALUATE_EXPRESSION, text), this).single()
  }

  override fun loadFrame(frame: XStackFrame?): XValueChildrenList? {
    val pyFrame = frame as? PyStackFrame ?: return null
    return XValueChildrenList().apply {
      ProtocolParser.parseValues(request(CMD_GET_FRAME, "${pyFrame.getThreadId()}\t${pyFrame.frameId}\tFRAME"), this@PyDebugProcess).forEach(::add)
    }
  }

  /**
   * Gives no children, where the Python plug-in asks pydevd for the variable's members, so a
   * container expands to nothing here.
   */
  override fun loadVariable(variable: PyDebugValue?): XValueChildrenList = XValueChildrenList()

  /**
   * Does nothing, where the Python plug-in sends the new value to pydevd.
   */
  override fun changeVariable(variable: PyDebugValue?, expression: String?) {}

  /**
   * No referrers loader here, unlike the Python plug-in.
   */
  override fun getReferrersLoader(): PyReferrersLoader? = null

  /**
   * Gives an empty chunk of 0 rows and 0 columns for any variable, where the Python plug-in
   * fetches the slice from pydevd.
   */
  override fun getArrayItems(variable: PyDebugValue?, rowOffset: Int, colOffset: Int, rows: Int, cols: Int, format: String?): ArrayChunk =
    ArrayChunkBuilder().createArrayChunk()

  /**
   * This method and the three below give null, where the Python plug-in looks up sources and runs
   * table commands.
   */
  override fun getSourcePositionForName(name: String?, parentType: String?): XSourcePosition? = null

  override fun getSourcePositionForType(type: String?): XSourcePosition? = null

  override fun execTableCommand(command: String?, commandType: TableCommandType?, tableCommandParameters: TableCommandParameters?): String? = null

  override fun execTableImageCommand(command: String?, commandType: TableCommandType?, tableCommandParameters: TableCommandParameters?): String? = null

  companion object {
    private const val CMD_RUN = 101
    private const val CMD_THREAD_SUSPEND = 105
    private const val CMD_THREAD_RUN = 106
    private const val CMD_STEP_INTO = 107
    private const val CMD_STEP_OVER = 108
    private const val CMD_STEP_RETURN = 109
    private const val CMD_SET_BREAK = 111
    private const val CMD_EVALUATE_EXPRESSION = 113
    private const val CMD_GET_FRAME = 114
    private const val CMD_EXEC_EXPRESSION = 115
    private const val CMD_VERSION = 501
    private const val CMD_ERROR = 901
    private const val REPLY_TIMEOUT_SECONDS = 30L

    @JvmStatic fun getNotificationGroup(): NotificationGroup = NotificationGroupManager.getInstance().getNotificationGroup("Python Debugger")
  }
}
