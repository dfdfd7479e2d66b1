// Stand-in for the IDE's debug process: what a debugger session runs and steps.
package com.intellij.xdebugger

import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.ui.ExecutionConsole
import com.intellij.xdebugger.breakpoints.XBreakpointHandler
import com.intellij.xdebugger.evaluation.XDebuggerEditorsProvider
import com.intellij.xdebugger.frame.XSuspendContext

abstract class XDebugProcess(val session: XDebugSession) {
  open val breakpointHandlers: Array<out XBreakpointHandler<*>> get() = emptyArray()

  abstract val editorsProvider: XDebuggerEditorsProvider

  val processHandler: ProcessHandler? get() = doGetProcessHandler()

  protected open fun doGetProcessHandler(): ProcessHandler? = null

  open fun sessionInitialized() {}

  open fun createConsole(): ExecutionConsole? = null

  open fun resume(context: XSuspendContext?) {}

  open fun startStepOver(context: XSuspendContext?) {}

  open fun startStepInto(context: XSuspendContext?) {}

  /**
   * Unlike the IDE's class, where a forced step into falls back to a plain step into, this does
   * nothing unless overridden.
   */
  open fun startForceStepInto(context: XSuspendContext?) {}

  open fun startStepOut(context: XSuspendContext?) {}

  open fun runToPosition(position: XSourcePosition, context: XSuspendContext?) {}

  open fun stop() {}
}
