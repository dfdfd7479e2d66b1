// Stand-in for the notebook UI layer's cell intervals and the pointers that follow a cell while the notebook changes.
package com.intellij.notebooks.visualization

import java.util.concurrent.ConcurrentHashMap

interface NotebookCellLines {
  enum class CellType { CODE, MARKDOWN, RAW }

  /** Which of a cell's lines are its marker lines rather than its content. */
  enum class MarkersAtLines(val hasTopLine: Boolean, val hasBottomLine: Boolean) {
    NO(false, false), TOP(true, false), BOTTOM(false, true), TOP_AND_BOTTOM(true, true)
  }

  /** A cell's lines; [marker] is the word of its marker line after "#%%" (e.g. "md"), empty for none. */
  data class Interval(val ordinal: Int, val type: CellType, val lines: IntRange = 0..0,
                      val markers: MarkersAtLines = MarkersAtLines.NO, val marker: String = "") : Comparable<Interval> {
    val firstContentLine: Int get() = if (markers.hasTopLine) lines.first + 1 else lines.first
    val lastContentLine: Int get() = if (markers.hasBottomLine) lines.last - 1 else lines.last
    val contentLines: IntRange get() = firstContentLine..lastContentLine
    /** The language of the cell's text: a code cell's is the kernel's, Python here. */
    val language: com.intellij.lang.Language get() = if (type == CellType.CODE) com.jetbrains.python.PythonLanguage else com.intellij.lang.Language.ANY

    fun getTopMarker(document: com.intellij.openapi.editor.Document): String? =
      if (markers.hasTopLine) document.getText(com.intellij.openapi.util.TextRange(document.getLineStartOffset(lines.first), document.getLineEndOffset(lines.first))) else null

    fun getBottomMarker(document: com.intellij.openapi.editor.Document): String? =
      if (markers.hasBottomLine) document.getText(com.intellij.openapi.util.TextRange(document.getLineStartOffset(lines.last), document.getLineEndOffset(lines.last))) else null

    override fun compareTo(other: Interval): Int = lines.first - other.lines.first

    /** The text of the cell's content lines in [document]. */
    fun getContentText(document: com.intellij.openapi.editor.Document): CharSequence = document.getContentText(this)
  }

  val intervals: List<Interval>

  /** The intervals from the one holding [line] on. */
  fun intervalsIterator(line: Int = 0): ListIterator<Interval> {
    val all = intervals
    return all.listIterator(all.indexOfFirst { line <= it.lines.last }.takeIf { it >= 0 } ?: all.size)
  }

  companion object {
    fun get(editor: com.intellij.openapi.editor.Editor): NotebookCellLines = NotebookCellLinesProvider.forEditor(editor)
    fun hasSupport(editor: com.intellij.openapi.editor.Editor): Boolean = NotebookCellLinesProvider.isInstalled(editor)
    fun get(document: com.intellij.openapi.editor.Document): NotebookCellLines = NotebookCellLinesProvider.forDocument(document)
    /** A document has cells once a notebook editor shows it. */
    fun hasSupport(document: com.intellij.openapi.editor.Document): Boolean = NotebookCellLinesProvider.isInstalled(document)
  }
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
