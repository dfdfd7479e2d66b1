// Stand-in for the IDE's breakpoints: line breakpoints of the project's files, handed to the debug processes that start.
package com.intellij.xdebugger.breakpoints

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.XDebuggerUtil
import com.intellij.xdebugger.XSourcePosition
import java.util.concurrent.CopyOnWriteArrayList

abstract class XBreakpointProperties<T>

interface XBreakpoint<P : XBreakpointProperties<*>> {
  val sourcePosition: XSourcePosition?
}

class XLineBreakpoint<P : XBreakpointProperties<*>>(val file: VirtualFile, val line: Int) : XBreakpoint<P> {
  override val sourcePosition: XSourcePosition? get() = XDebuggerUtil.getInstance().createPosition(file, line)
}

abstract class XBreakpointHandler<B : XBreakpoint<*>>(@Suppress("unused") val breakpointTypeClass: Class<*>) {
  abstract fun registerBreakpoint(breakpoint: B)

  abstract fun unregisterBreakpoint(breakpoint: B, temporary: Boolean)
}

class XBreakpointManager {
  private val breakpoints = CopyOnWriteArrayList<XLineBreakpoint<XBreakpointProperties<*>>>()

  val allBreakpoints: List<XLineBreakpoint<XBreakpointProperties<*>>> get() = breakpoints.toList()

  /**
   * Unlike the IDE's manager, this takes a file and line rather than a breakpoint type, file URL
   * and properties.
   */
  fun addLineBreakpoint(file: VirtualFile, line: Int): XLineBreakpoint<XBreakpointProperties<*>> =
    XLineBreakpoint<XBreakpointProperties<*>>(file, line).also { breakpoints += it }
}
