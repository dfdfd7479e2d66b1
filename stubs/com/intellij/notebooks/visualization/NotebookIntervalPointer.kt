// Stand-in for the notebook UI layer's cell intervals and the pointers that follow a cell while the notebook changes.
package com.intellij.notebooks.visualization

import java.util.concurrent.ConcurrentHashMap

interface NotebookCellLines {
  enum class CellType { CODE, MARKDOWN, RAW }

  data class Interval(val ordinal: Int, val type: CellType, val lines: IntRange = 0..0)
}

/** Points at one cell; [get] gives its current interval, or null once the cell is gone. */
interface NotebookIntervalPointer {
  fun get(): NotebookCellLines.Interval?
}

/** A concurrent map keyed by cell pointers. */
class NotebookIntervalPointerConcurrentMap<V : Any> {
  private val map = ConcurrentHashMap<NotebookIntervalPointer, V>()

  operator fun get(pointer: NotebookIntervalPointer): V? = map[pointer]
  operator fun set(pointer: NotebookIntervalPointer, value: V) {
    map[pointer] = value
  }
  fun remove(pointer: NotebookIntervalPointer): V? = map.remove(pointer)
}
