package com.intellij.jupyter.py.debugger.remote

import com.intellij.openapi.project.Project
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.breakpoints.XBreakpointHandler
import com.intellij.xdebugger.breakpoints.XBreakpointProperties
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import com.intellij.xdebugger.frame.XExecutionStack
import com.jetbrains.python.debugger.PyDebugValue
import com.jetbrains.python.debugger.PyFrameAccessor
import com.jetbrains.python.debugger.PyLineBreakpointType
import com.jetbrains.python.debugger.PyStackFrame
import com.jetbrains.python.debugger.PyStackFrameInfo
import com.jetbrains.python.debugger.PySuspendContext
import com.jetbrains.python.debugger.PyThreadInfo

/** A variable of the kernel's debugger: its children and its container are known by the debugger's references. */
class JupyterRemotePyDebugValue(
  name: String,
  type: String?,
  value: String?,
  val variablesReference: Int,
  val containerReference: Int,
  parent: PyDebugValue?,
  frameAccessor: PyFrameAccessor,
) : PyDebugValue(name, type, null, value, variablesReference > 0, false, parent, frameAccessor)

/** A frame of the kernel, shown at [position] (its line of the notebook when it is in the debugged cell). */
class JupyterRemotePyStackFrame(project: Project, process: JupyterRemoteDebugProcess, threadId: String, frameInfo: PyStackFrameInfo, position: XSourcePosition?) :
  PyStackFrame(project, process, threadId, frameInfo, position)

/** A stop of the kernel's thread, with its frames. */
class JupyterRemoteDebugContext(process: JupyterRemoteDebugProcess, threadInfo: PyThreadInfo, adapter: JupyterRemoteDebuggerAdapter) :
  PySuspendContext(object : XExecutionStack(threadInfo.name) {
    /**
     * Only the top frame is built; a stop with no frames shows none. Its position is null outside
     * the debugged cell's code.
     */
    override val topFrame = threadInfo.frames.firstOrNull()?.let {
      JupyterRemotePyStackFrame(process.getProject(), process, threadInfo.id, it, adapter.toNotebookPosition(it.position))
    }
  })

/**
 * Passes the session's Python line breakpoints to the process.
 */
class JupyterRemotePyLineBreakpointHandler(private val process: JupyterRemoteDebugProcess) :
  XBreakpointHandler<XLineBreakpoint<XBreakpointProperties<*>>>(PyLineBreakpointType::class.java) {
  override fun registerBreakpoint(breakpoint: XLineBreakpoint<XBreakpointProperties<*>>) = process.registerBreakpoint(breakpoint)

  // temporary is not passed on: a temporary breakpoint is removed like any other.
  override fun unregisterBreakpoint(breakpoint: XLineBreakpoint<XBreakpointProperties<*>>, temporary: Boolean) = process.unregisterBreakpoint(breakpoint)
}
