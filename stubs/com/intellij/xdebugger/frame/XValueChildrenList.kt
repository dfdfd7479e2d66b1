// Stand-in for the debugger's values: the child values of a node (variables of a frame), frames, stacks and stops.
package com.intellij.xdebugger.frame

import com.intellij.xdebugger.XSourcePosition

abstract class XValue

abstract class XNamedValue(val name: String) : XValue()

open class XValueChildrenList {
  private val names = ArrayList<String>()
  private val values = ArrayList<XValue>()

  fun add(name: String, value: XValue) {
    names += name
    values += value
  }

  fun add(value: XNamedValue) = add(value.name, value)

  fun size(): Int = values.size

  fun getName(index: Int): String = names[index]

  fun getValue(index: Int): XValue = values[index]
}

abstract class XStackFrame {
  open val sourcePosition: XSourcePosition? get() = null
}

abstract class XExecutionStack(val displayName: String) {
  abstract val topFrame: XStackFrame?
}

abstract class XSuspendContext {
  open val activeExecutionStack: XExecutionStack? get() = null
}

/** A link in a node of the debugger's variables tree. */
abstract class XDebuggerTreeNodeHyperlink(val linkText: String) {
  abstract fun onClick(event: java.awt.event.MouseEvent?)
}
