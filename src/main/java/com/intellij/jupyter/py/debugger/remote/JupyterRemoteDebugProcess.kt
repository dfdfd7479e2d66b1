/*
 * Runs an IDE debug session for one Jupyter notebook cell executed in a remote kernel, turning IDE
 * debugger actions into calls on JupyterRemoteDebuggerAdapter. The adapter is built from the
 * notebook session future and owns the breakpoint map, which this class fills through register and
 * unregister and then asks the adapter to resynchronize. When a thread is reported suspended,
 * threadSuspended wraps it in a JupyterRemoteDebugContext and tells the XDebugSession whether a
 * breakpoint or a plain position was hit. Resume and step commands take thread and frame ids from
 * that context's top frame, sessionInitialized starts the first run, and stop tears down and
 * notifies the session manager.
 */
package com.intellij.jupyter.py.debugger.remote

import com.intellij.execution.ExecutionException
import com.intellij.execution.ui.ConsoleView
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.jupyter.core.core.api.NotebookDisposable
import com.intellij.jupyter.core.extensions.JupyterPsiCellExt.jupyterBackedVirtualFile
import com.intellij.jupyter.core.extensions.JupyterPsiCellExt.jupyterBackedVirtualFileOrThrow
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.debugger.common.JupyterDebugSessionManager
import com.intellij.jupyter.core.jupyter.debugger.common.JupyterSessionPath
import com.intellij.jupyter.py.debugger.JupyterCellSourcePosition
import com.intellij.jupyter.py.debugger.JupyterPositionConverter
import com.intellij.jupyter.py.debugger.remote.JupyterRemoteDebugLog.LOG
import com.intellij.jupyter.py.editor.getCellPositionForJupyterCell
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.breakpoints.XBreakpointProperties
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import com.intellij.xdebugger.frame.XStackFrame
import com.intellij.xdebugger.frame.XSuspendContext
import com.intellij.xdebugger.frame.XValueChildrenList
import com.jetbrains.python.debugger.ArrayChunk
import com.jetbrains.python.debugger.ArrayChunkBuilder
import com.jetbrains.python.debugger.PyDebugValue
import com.jetbrains.python.debugger.PyDebuggerEditorsProvider
import com.jetbrains.python.debugger.PyFrameAccessor
import com.jetbrains.python.debugger.PySourcePosition
import com.jetbrains.python.debugger.PyStackFrame
import com.jetbrains.python.debugger.PyThreadInfo
import com.jetbrains.python.tables.TableCommandParameters
import com.jetbrains.python.tables.TableCommandType
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import org.jetbrains.annotations.Nls
import org.jetbrains.plugins.notebooks.psi.jupyter.psi.JupyterPsiCell

/**
 * Construction throws if the cell has no backing file or no resolvable position, after first
 * reporting the failure to the debug session.
 */
class JupyterRemoteDebugProcess @Throws(ExecutionException::class) constructor(
  debugSession: XDebugSession,
  notebookSessionSupplier: CompletableFuture<JupyterNotebookSession>,
  override val cell: JupyterPsiCell,
  override val cellPointer: NotebookIntervalPointer,
  private val executionConsole: ConsoleView,
) : JupyterCellDebugProcess(debugSession),
    PyFrameAccessor,
    CoroutineScope {

  /**
   * Declared before registeredBreakpoints because Kotlin initializes properties in declaration
   * order and that field reads the adapter's map.
   */
  private val debuggerAdapter: JupyterRemoteDebuggerAdapter = JupyterRemoteDebuggerAdapter(this, notebookSessionSupplier)

  public override val breakpointHandlers: Array<JupyterRemotePyLineBreakpointHandler> = arrayOf(JupyterRemotePyLineBreakpointHandler(this))

  override val editorsProvider: PyDebuggerEditorsProvider = PyDebuggerEditorsProvider()

  /**
   * The map is shared with the adapter and has one breakpoint per key, so a second breakpoint at
   * the same key replaces the first. threadSuspended looks entries up by subtracting
   * cellPosition.start.line from the frame line, so keys are lines relative to the cell start.
   */
  private val registeredBreakpoints: ConcurrentHashMap<Int, XLineBreakpoint<*>> =
    debuggerAdapter.registeredBreakpoints

  override val cellCode: String = cell.source.text
  /**
   * error() throws IllegalStateException, so a cell without a backing origin file aborts
   * construction.
   */
  override val cellVirtualFile: VirtualFile =
    cell.jupyterBackedVirtualFile?.originFile ?: run {
      debugSession.reportError(JupyterBundle.message("Jupyter.debugger.failed.to.start"))
      error("Cell virtual file is 'null'.")
    }
  override val cellPosition: JupyterCellSourcePosition =
    cellVirtualFile.getCellPositionForJupyterCell(cell) ?: run {
      debugSession.reportError(JupyterBundle.message("Jupyter.debugger.failed.to.start"))
      error("Cell position is 'null'.")
    }

  /**
   * Takes the rest of the context from the project's NotebookDisposable but uses its own
   * SupervisorJob, so one failing child coroutine does not cancel the others.
   */
  override val coroutineContext: CoroutineContext = NotebookDisposable.forProject(project).coroutineContext + SupervisorJob()

  override fun getProject(): Project = session.project

  init {
    // Pause is not offered for remote cell debugging.
    session.isPauseActionSupported = false
  }

  override fun sessionInitialized() {
    debuggerAdapter.initialRun()
  }

  override fun createConsole(): ConsoleView {
    return executionConsole
  }

  /**
   * Requires the session to be stopped on a PyStackFrame with a frame id; otherwise the cast or
   * the !! throws. The execute and doTrunc flags are not forwarded.
   */
  override fun evaluate(expression: String, execute: Boolean, doTrunc: Boolean): PyDebugValue {
    val currentFrame = session.currentStackFrame
    val frameId = (currentFrame as PyStackFrame).frameId
    return debuggerAdapter.evaluate(expression, frameId!!.toInt())
  }

  override fun loadFrame(frame: XStackFrame?): XValueChildrenList? {
    return if (frame is PyStackFrame) debuggerAdapter.loadFrame(frame.frameId.toInt()) else null
  }

  override fun loadVariable(variable: PyDebugValue?): XValueChildrenList? {
    return if (variable == null) null
    else debuggerAdapter.loadVariable(variable)
  }

  /**
   * Only remote values in a remote frame can be changed; any other combination is silently
   * ignored.
   */
  override fun changeVariable(variable: PyDebugValue, expression: String) {
    if (variable !is JupyterRemotePyDebugValue) return
    val frame = session.currentStackFrame
    if (frame !is JupyterRemotePyStackFrame) return
    debuggerAdapter.setVariable(variable, expression)
  }

  override fun getReferrersLoader(): Nothing? = null

  override fun getArrayItems(
    variable: PyDebugValue?,
    rowOffset: Int,
    colOffset: Int,
    rows: Int,
    cols: Int,
    format: String?,
  ): ArrayChunk {
    // A fresh builder is used, so the requested variable, offsets, sizes and format have no effect
    // on the returned chunk.
    return ArrayChunkBuilder().createArrayChunk()
  }

  override fun getSourcePositionForName(name: String?, parentType: String?): Nothing? = null
  override fun getSourcePositionForType(type: String?): Nothing? = null

  override fun execTableCommand(
    command: String?,
    commandType: TableCommandType?,
    tableCommandParameters: TableCommandParameters?,
  ): Nothing? = null

  override fun execTableImageCommand(
    command: String?,
    commandType: TableCommandType?,
    tableCommandParameters: TableCommandParameters?,
  ): Nothing? = null

  private fun printToConsole(@Nls text: String) = executionConsole.print(text, ConsoleViewContentType.SYSTEM_OUTPUT)

  /**
   * Breakpoints that fall outside this cell yield no position and are skipped without a resync.
   */
  internal fun registerBreakpoint(breakpoint: XLineBreakpoint<XBreakpointProperties<*>>) {
    breakpoint.pySourcePosition?.let {
      registeredBreakpoints[it.line] = breakpoint
      debuggerAdapter.synchronizeBreakpoints()
    }
  }

  internal fun unregisterBreakpoint(breakpoint: XLineBreakpoint<XBreakpointProperties<*>>) {
    breakpoint.pySourcePosition?.let {
      registeredBreakpoints.remove(it.line)
      debuggerAdapter.synchronizeBreakpoints()
    }
  }

  private val XLineBreakpoint<*>.pySourcePosition: PySourcePosition?
    get() {
      val xSourcePosition = sourcePosition ?: return null
      if (xSourcePosition.file != cell.jupyterBackedVirtualFile?.file) return null
      if (!xSourcePosition.file.isValid) return null
      val startLine = cellPosition.start.line
      val endLine = startLine + cell.text.count { it == '\n' }
      if (startLine > line || line > endLine) return null
      return JupyterPositionConverter(project).convertToPython(xSourcePosition)
    }

  override fun getThreads(): MutableCollection<PyThreadInfo> {
    return debuggerAdapter.getThreads()
  }

  override fun threadSuspended(threadInfo: PyThreadInfo, updateSourcePosition: Boolean) {
    val context = createSuspendContext(threadInfo)
    val executionStack = context.activeExecutionStack ?: return
    val topFrame = executionStack.topFrame ?: return
    // stopReason is compared with StopReason ordinals, so the enum's order must match the codes
    // the adapter reports.
    if (threadInfo.stopReason == StopReason.BREAKPOINT.ordinal) {
      val breakpoint =
        topFrame.sourcePosition?.let { registeredBreakpoints[it.line - cellPosition.start.line] }
      if (breakpoint != null) {
        session.breakpointReached(breakpoint, null, context)
      }
      else {
        // If no registered breakpoint matches the line, the session still stops, but as a plain
        // position.
        LOG.info("Stop on breakpoint, but no suitable breakpoint found. Fall back to stop on a position.")
        session.positionReached(context)
      }
    }
    else if (threadInfo.stopReason == StopReason.STEP.ordinal) {
      session.positionReached(context)
    }
    else {
      LOG.info("Unsupported stop reason '${threadInfo.stopReason}'. Fall back to stop on a position.")
      session.positionReached(context)
    }
  }

  private fun createSuspendContext(threadInfo: PyThreadInfo): XSuspendContext {
    return JupyterRemoteDebugContext(this, threadInfo, debuggerAdapter)
  }

  override fun resume(context: XSuspendContext?) {
    if (context !is JupyterRemoteDebugContext) return
    // Without a PyStackFrame on top or a thread id, the resume request is dropped.
    val frame = context.activeExecutionStack.topFrame as? PyStackFrame ?: return
    debuggerAdapter.resume(frame.getThreadId()?.toInt() ?: return)
  }

  override fun startStepOver(context: XSuspendContext?) {
    if (context !is JupyterRemoteDebugContext) return
    val frame = context.activeExecutionStack.topFrame as? PyStackFrame ?: return
    debuggerAdapter.stepOver(frame.getThreadId()?.toInt() ?: return)
  }

  override fun startStepInto(context: XSuspendContext?) {
    if (context !is JupyterRemoteDebugContext) return
    val frame = context.activeExecutionStack.topFrame as? PyStackFrame ?: return
    debuggerAdapter.stepInto(frame.getThreadId().toInt(), frame.frameId.toInt())
  }

  /**
   * Force step into behaves the same as step into.
   */
  override fun startForceStepInto(context: XSuspendContext?) = startStepInto(context)

  /**
   * Step out has no separate adapter call and is sent as a step over.
   */
  override fun startStepOut(context: XSuspendContext?) = startStepOver(context)

  /**
   * The target position is ignored, so run-to-cursor behaves as a single step over.
   */
  override fun runToPosition(position: XSourcePosition, context: XSuspendContext?) = startStepOver(context)

  override fun stop() {
    // The adapter is stopped first. The session manager is told the debug run finished later, on
    // the UI thread via invokeLater, while the disconnect message is printed right away.
    debuggerAdapter.handleStop()
    ApplicationManager.getApplication().invokeLater {
      JupyterDebugSessionManager.getInstance(project).debugInSessionFinished(
        JupyterSessionPath(cell.jupyterBackedVirtualFileOrThrow))
    }
    printToConsole(JupyterBundle.message("debugger.disconnected") + "\n")
  }
}
