// Stand-in for the Python plug-in's debugger values, frames, threads and positions.
package com.jetbrains.python.debugger

import com.intellij.openapi.project.Project
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.evaluation.XDebuggerEditorsProvider
import com.intellij.xdebugger.frame.XExecutionStack
import com.intellij.xdebugger.frame.XNamedValue
import com.intellij.xdebugger.frame.XStackFrame
import com.intellij.xdebugger.frame.XSuspendContext
import com.intellij.xdebugger.frame.XValueChildrenList
import java.util.concurrent.Executors

/** A variable of a Python frame: [value] is its shown text, null until loaded. */
open class PyDebugValue(
  name: String,
  val type: String?,
  val typeQualifier: String?,
  @Volatile var value: String?,
  val isContainer: Boolean,
  val isErrorOnEval: Boolean,
  var parent: PyDebugValue?,
  var frameAccessor: PyFrameAccessor,
) : XNamedValue(name) {
  /** Where a paged container's children start. */
  var offset: Int = 0

  override fun toString(): String = "$name: $type = $value"

  companion object {
    /** Asks [frameAccessor] for the values of [values] that are not loaded yet. */
    @JvmStatic fun getAsyncValues(frame: XStackFrame?, frameAccessor: PyFrameAccessor, values: XValueChildrenList) {
      val pending = (0 until values.size()).mapNotNull { values.getValue(it) as? PyDebugValue }.filter { it.value == null }
      if (pending.isEmpty()) return
      frameAccessor.loadAsyncVariablesValues(frame, pending.map { value -> PyAsyncValue(value, PyDebugCallback { value.value = it }) })
    }
  }
}

fun interface PyDebugCallback<T> {
  fun ok(value: T)
}

class PyAsyncValue<T>(val debugValue: PyDebugValue, val callback: PyDebugCallback<T>)

/** Runs the loading of debugger values off the UI thread. */
class PyDebugValueExecutionService {
  private val executor = Executors.newSingleThreadExecutor { Thread(it, "PyDebugValueExecutionService").apply { isDaemon = true } }

  fun submitTask(@Suppress("UNUSED_PARAMETER") frameAccessor: PyFrameAccessor, task: Runnable) {
    executor.submit(task)
  }

  companion object {
    private val instances = java.util.concurrent.ConcurrentHashMap<Project, PyDebugValueExecutionService>()

    @JvmStatic fun getInstance(project: Project): PyDebugValueExecutionService = instances.getOrPut(project) { PyDebugValueExecutionService() }
  }
}

/** A slice of an array or table variable. */
class ArrayChunk(val value: PyDebugValue?, val rows: Int, val columns: Int, val format: String?, val type: String?, val data: List<List<String>>)

class ArrayChunkBuilder {
  private var value: PyDebugValue? = null
  private var rows = 0
  private var columns = 0
  private var format: String? = null
  private var type: String? = null
  private var data: List<List<String>> = emptyList()

  fun setValue(value: PyDebugValue?) = apply { this.value = value }
  fun setRows(rows: Int) = apply { this.rows = rows }
  fun setColumns(columns: Int) = apply { this.columns = columns }
  fun setFormat(format: String?) = apply { this.format = format }
  fun setType(type: String?) = apply { this.type = type }
  fun setData(data: List<List<String>>) = apply { this.data = data }

  fun createArrayChunk(): ArrayChunk = ArrayChunk(value, rows, columns, format, type, data)
}

interface PyReferrersLoader

class PyDebuggerEditorsProvider : XDebuggerEditorsProvider()

/** A place in the Python process: its file name as the process knows it, and a line from 1. */
data class PySourcePosition(val file: String, val line: Int)

/** Maps the IDE's positions to the Python process's and back. */
interface PyPositionConverter {
  fun convertToPython(position: XSourcePosition): PySourcePosition?

  fun convertFromPython(position: PySourcePosition, frameName: String?): XSourcePosition?
}

class PyStackFrameInfo(val threadId: String, val id: String, val name: String, val position: PySourcePosition)

/** A suspended thread: [stopReason] is the debugger's code of why it stopped. */
class PyThreadInfo(val id: String, val name: String, val frames: List<PyStackFrameInfo>, val stopReason: Int)

open class PyStackFrame(
  val project: Project,
  val frameAccessor: PyFrameAccessor,
  private val threadId: String,
  val frameInfo: PyStackFrameInfo,
  override val sourcePosition: XSourcePosition?,
) : XStackFrame() {
  val frameId: String get() = frameInfo.id

  fun getThreadId(): String = threadId
}

open class PyExecutionStack(thread: PyThreadInfo, override val topFrame: XStackFrame?) : XExecutionStack(thread.name)

open class PySuspendContext(override val activeExecutionStack: XExecutionStack) : XSuspendContext()

class PyDebuggerOptionsProvider {
  /** Whether the IDE waits for the debugged process to connect on its single port. */
  var isRunDebuggerInServerMode: Boolean = false

  companion object {
    private val instances = java.util.concurrent.ConcurrentHashMap<Project, PyDebuggerOptionsProvider>()

    @JvmStatic fun getInstance(project: Project): PyDebuggerOptionsProvider = instances.getOrPut(project) { PyDebuggerOptionsProvider() }
  }
}

/** The user's type renderer: the value of an object of [toType] (a qualified name) shown as [expression] over `self`. */
class PyUserTypeRenderer(val toType: String, val expression: String)
