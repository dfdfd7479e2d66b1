package com.intellij.jupyter.py.variables

import com.intellij.xdebugger.frame.XValueChildrenList
import com.jetbrains.python.debugger.ArrayChunk
import com.jetbrains.python.debugger.ArrayChunkBuilder
import com.jetbrains.python.debugger.PyAsyncValue
import com.jetbrains.python.debugger.PyDebugValue
import com.jetbrains.python.debugger.PyFrameAccessor
import com.jetbrains.python.debugger.pydev.ProtocolParser

/** Reads what the kernel helper pydev_jupyter_vars printed: pydevd's XML of variables. */
object JupyterVarsFrameParser {
  /**
   * Throws unless the text holds exactly one value.
   */
  fun parseVar(text: String, frameAccessor: PyFrameAccessor): PyDebugValue = ProtocolParser.parseValues(text, frameAccessor).single()

  /** The variables of a frame, or the children of [parent]. */
  fun parseFrameVars(text: String, parent: PyDebugValue?, frameAccessor: PyFrameAccessor): XValueChildrenList? {
    // Text without an <xml> tag yields null, not an empty list.
    if (!text.contains("<xml>")) return null
    return XValueChildrenList().apply {
      // Each value is linked to [parent], which is null for the variables of a frame.
      ProtocolParser.parseValues(text, frameAccessor).forEach { it.parent = parent; add(it) }
    }
  }

  /** A slice of an array: its `<array>` attributes, then the values row by row. */
  fun parseArrayChunk(text: String, name: String, frameAccessor: PyFrameAccessor): ArrayChunk {
    // first throws when the text lacks an <array> or <arraydata> element.
    val array = ProtocolParser.elements(text, "array").first()
    val data = ProtocolParser.elements(text, "arraydata").first()
    // toInt throws on a missing or non-numeric count.
    val columns = data.getAttribute("cols").toInt()
    val values = ProtocolParser.parseValues(text, frameAccessor).map { it.value.orEmpty() }
    // Values are cut into rows of `columns` each, e.g. 6 values with cols 3 give 2 rows of 3; zero
    // columns give no rows.
    return ArrayChunkBuilder()
      .setValue(PyDebugValue(name, array.getAttribute("type"), null, null, true, false, null, frameAccessor))
      .setRows(data.getAttribute("rows").toInt())
      .setColumns(columns)
      .setFormat(array.getAttribute("format"))
      .setType(array.getAttribute("type"))
      .setData(if (columns > 0) values.chunked(columns) else emptyList())
      .createArrayChunk()
  }

  /** Gives each of [values] its loaded value, in the order they were asked for. */
  fun parseAsyncValues(text: String, values: List<PyAsyncValue<String>>, frameAccessor: PyFrameAccessor) {
    // zip stops at the shorter list: values without an answer get no callback, and extra answers
    // are dropped.
    ProtocolParser.parseValues(text, frameAccessor).zip(values).forEach { (loaded, value) -> value.callback.ok(loaded.value.orEmpty()) }
  }
}
