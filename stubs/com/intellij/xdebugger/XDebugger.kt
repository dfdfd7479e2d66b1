// Stand-in for the IDE's debugger: the sessions of a project, each paused at a source position with the variables of its frame.
// A session that the plug-in starts runs its debug process; the debugger tab it would show is printed.
package com.intellij.xdebugger

import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessListener
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.breakpoints.XBreakpoint
import com.intellij.xdebugger.breakpoints.XBreakpointHandler
import com.intellij.xdebugger.breakpoints.XBreakpointManager
import com.intellij.xdebugger.frame.XStackFrame
import com.intellij.xdebugger.frame.XSuspendContext
import com.intellij.xdebugger.impl.XDebugSessionImpl
import java.util.concurrent.ConcurrentHashMap
import javax.swing.Icon

interface XSourcePosition {
  val file: VirtualFile
  val offset: Int
  /** The line of [offset], from 0. */
  val line: Int get() = FileDocumentManager.getInstance().getDocument(file)?.getLineNumber(offset) ?: 0
}

interface XDebugSession {
  val currentPosition: XSourcePosition?
  val project: Project get() = throw UnsupportedOperationException("a paused session has no project")
  val debugProcess: XDebugProcess get() = throw UnsupportedOperationException("a paused session runs no process")
  val currentStackFrame: XStackFrame? get() = null
  var isPauseActionSupported: Boolean
    get() = false
    set(@Suppress("UNUSED_PARAMETER") value) {}

  fun reportError(message: String) {}
  fun breakpointReached(breakpoint: XBreakpoint<*>, evaluatedLogExpression: String?, suspendContext: XSuspendContext): Boolean = false
  fun positionReached(suspendContext: XSuspendContext) {}
  fun stop() {}
}

/** Creates the debug process of a session that starts. */
abstract class XDebugProcessStarter {
  abstract fun start(session: XDebugSession): XDebugProcess
}

class XDebuggerUtil private constructor() {
  fun createPosition(file: VirtualFile?, line: Int): XSourcePosition? {
    if (file == null || line < 0) return null
    val document = FileDocumentManager.getInstance().getDocument(file)
    return object : XSourcePosition {
      override val file: VirtualFile = file
      override val offset = document?.takeIf { line < it.lineCount }?.getLineStartOffset(line) ?: 0
      override val line = line
      override fun toString() = "${file.name}:${line + 1}"
    }
  }

  companion object {
    private val instance = XDebuggerUtil()

    @JvmStatic fun getInstance(): XDebuggerUtil = instance
  }
}

class XDebuggerManager private constructor(private val project: Project) {
  /** The session the user is looking at: the last one paused or started. */
  var currentSession: XDebugSession? = null
    private set

  val breakpointManager: XBreakpointManager = XBreakpointManager()

  /** A session paused at [offset] of [file], whose frame holds [variables] (name to value). */
  fun pausedSession(file: VirtualFile, offset: Int, variables: Map<String, String>): XDebugSession =
    XDebugSessionImpl(object : XSourcePosition {
      override val file = file
      override val offset = offset
    }, variables).also { currentSession = it }

  /** Starts a session in a new debugger tab: its process gets the breakpoints, then the session is initialized. */
  @Suppress("UNUSED_PARAMETER")
  fun startSessionAndShowTab(sessionName: String, icon: Icon?, contentToReuse: Any?, ignoreFocus: Boolean, starter: XDebugProcessStarter): XDebugSession {
    val session = RunningDebugSession(project, sessionName)
    currentSession = session
    println("Debug session $sessionName started")
    session.debugProcess = starter.start(session)
    session.debugProcess.processHandler?.addProcessListener(object : ProcessListener {
      override fun processTerminated(event: ProcessEvent) = println("Debug session $sessionName finished")
    })
    // Every breakpoint goes to every handler, whatever its type; the IDE gives each handler only
    // the breakpoints of its type.
    for (handler in session.debugProcess.breakpointHandlers) {
      @Suppress("UNCHECKED_CAST")
      breakpointManager.allBreakpoints.forEach { (handler as XBreakpointHandler<XBreakpoint<*>>).registerBreakpoint(it) }
    }
    session.debugProcess.sessionInitialized()
    return session
  }

  companion object {
    private val managers = ConcurrentHashMap<Project, XDebuggerManager>()

    @JvmStatic fun getInstance(project: Project): XDebuggerManager = managers.getOrPut(project) { XDebuggerManager(project) }
  }
}

/**
 * A session that runs a debug process. Each stop is printed with its position; the start has no user to step, so the
 * run then goes on as the Resume button would.
 */
private class RunningDebugSession(override val project: Project, private val name: String) : XDebugSession {
  override lateinit var debugProcess: XDebugProcess
  @Volatile override var currentStackFrame: XStackFrame? = null
  override val currentPosition: XSourcePosition? get() = currentStackFrame?.sourcePosition
  override var isPauseActionSupported: Boolean = true

  override fun reportError(message: String) = println("Debugger error in $name: $message")

  override fun breakpointReached(breakpoint: XBreakpoint<*>, evaluatedLogExpression: String?, suspendContext: XSuspendContext): Boolean {
    positionReached(suspendContext)
    return true
  }

  override fun positionReached(suspendContext: XSuspendContext) {
    currentStackFrame = suspendContext.activeExecutionStack?.topFrame
    println("Debugger stopped at ${currentPosition ?: "an unknown position"}")
    // The run resumes at once; in the IDE the session stays suspended until the user acts.
    debugProcess.resume(suspendContext)
  }

  /** A process without a handler ends with the session; one with a handler ends when the handler says so. */
  override fun stop() {
    debugProcess.stop()
    debugProcess.processHandler?.destroyProcess() ?: println("Debug session $name finished")
  }
}
