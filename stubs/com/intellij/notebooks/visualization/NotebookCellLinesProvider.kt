// Stand-in for the notebook UI layer's cell lines: the document split into cells at "#%%" marker lines, and pointers that follow cells.
package com.intellij.notebooks.visualization

import com.intellij.notebooks.visualization.NotebookCellLines.CellType
import com.intellij.notebooks.visualization.NotebookCellLines.Interval
import com.intellij.notebooks.visualization.NotebookCellLines.MarkersAtLines
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.util.Key
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A change of the cells: the intervals [oldIntervals] (ordinals before the change) were replaced by [newIntervals]
 * (ordinals after it); the cells before and after them kept their content.
 */
class NotebookCellLinesEvent(val documentEvent: DocumentEvent?, val oldIntervals: List<Interval>, val newIntervals: List<Interval>)

fun interface NotebookCellLinesListener {
  fun cellsChanged(event: NotebookCellLinesEvent)
}

/** The cell lines of a document. A line starting with the marker opens a cell; text before the first marker is a cell of its own. */
class DocumentNotebookCellLines(val document: Document) : NotebookCellLines {
  override var intervals: List<Interval> = parse(document)
    private set
  val listeners = CopyOnWriteArrayList<NotebookCellLinesListener>()

  private val documentListener = object : DocumentListener {
    override fun documentChanged(event: DocumentEvent) {
      val old = intervals
      val new = parse(document)
      intervals = new
      val changeStartLine = document.getLineNumber(event.offset)
      val lineDelta = new.lastOrNull()?.lines?.last.let { (it ?: 0) } - (old.lastOrNull()?.lines?.last ?: 0)
      // Cells wholly before the changed line keep their ordinal; so do cells wholly after it, counted from the end.
      var prefix = 0
      while (prefix < old.size && prefix < new.size && old[prefix].lines.last < changeStartLine && old[prefix] == new[prefix]) prefix++
      val changeEnd = event.offset + event.newLength
      val changeEndLine = document.getLineNumber(changeEnd)
      val endsAtLineStart = document.getLineStartOffset(changeEndLine) == changeEnd
      var suffix = 0
      while (suffix < old.size - prefix && suffix < new.size - prefix) {
        val o = old[old.size - 1 - suffix]
        val n = new[new.size - 1 - suffix]
        if (n.lines.first < changeEndLine || (n.lines.first == changeEndLine && !endsAtLineStart) || o.type != n.type || o.lines.first + lineDelta != n.lines.first || o.lines.last + lineDelta != n.lines.last) break
        suffix++
      }
      val event2 = NotebookCellLinesEvent(event, old.subList(prefix, old.size - suffix), new.subList(prefix, new.size - suffix))
      listeners.forEach { it.cellsChanged(event2) }
    }
  }

  init {
    document.addDocumentListener(documentListener)
  }

  companion object {
    const val MARKER = "#%%"

    fun parse(document: Document): List<Interval> {
      val lineCount = document.lineCount.coerceAtLeast(1)
      val text = document.charsSequence
      val starts = ArrayList<Int>()
      for (line in 0 until lineCount) {
        val start = if (document.textLength == 0) 0 else document.getLineStartOffset(line)
        if (text.startsWith(MARKER, start) && !text.startsWith("#$MARKER", start)) starts += line
      }
      if (starts.isEmpty() || starts.first() != 0) starts.add(0, 0)
      return starts.mapIndexed { ordinal, first ->
        val last = if (ordinal + 1 < starts.size) starts[ordinal + 1] - 1 else lineCount - 1
        val start = if (document.textLength == 0) 0 else document.getLineStartOffset(first)
        val hasMarker = text.startsWith(MARKER, start)
        val header = if (hasMarker) document.getText(com.intellij.openapi.util.TextRange(start, document.getLineEndOffset(first))) else ""
        val marker = header.removePrefix(MARKER).trim()
        val type = when (marker) {
          "md" -> CellType.MARKDOWN
          "raw" -> CellType.RAW
          else -> CellType.CODE
        }
        Interval(ordinal, type, first..last, if (hasMarker) MarkersAtLines.TOP else MarkersAtLines.NO, marker)
      }
    }
  }
}

/**
 * In this stub every document gets the same cell lines, split at "#%%" marker lines whatever its
 * language, made on first request and kept in the document's user data. In the IDE, the provider
 * of a notebook's cell lines is chosen per language through an extension point.
 */
object NotebookCellLinesProvider {
  private val KEY = Key<DocumentNotebookCellLines>("NOTEBOOK_CELL_LINES")

  fun install(editor: Editor): NotebookCellLines = forDocument(editor.document).also { editor.putUserData(KEY, it) }

  fun isInstalled(editor: Editor): Boolean = editor.getUserData(KEY) != null

  fun isInstalled(document: Document): Boolean = document.getUserData(KEY) != null

  fun forEditor(editor: Editor): DocumentNotebookCellLines = editor.getUserData(KEY) ?: forDocument(editor.document)

  fun forDocument(document: Document): DocumentNotebookCellLines =
    document.getUserData(KEY) ?: DocumentNotebookCellLines(document).also { document.putUserData(KEY, it) }
}

/** Pointers that follow cells while the document changes. */
class NotebookIntervalPointerFactory private constructor(private val cellLines: DocumentNotebookCellLines) {
  data class Swap(val firstOrdinal: Int, val secondOrdinal: Int)

  private inner class Pointer : NotebookIntervalPointer {
    override fun get(): Interval? = pointers.indexOf(this).takeIf { it >= 0 }?.let { cellLines.intervals.getOrNull(it) }
    override fun toString(): String = "Pointer(${get()?.ordinal})"
  }

  private val pointers: MutableList<Pointer> = cellLines.intervals.mapTo(ArrayList()) { Pointer() }

  init {
    cellLines.listeners += NotebookCellLinesListener { event ->
      synchronized(pointers) {
        val start = event.oldIntervals.firstOrNull()?.ordinal ?: event.newIntervals.firstOrNull()?.ordinal ?: return@NotebookCellLinesListener
        // A changed cell keeps its pointer; cells removed lose theirs and new cells get new ones.
        val common = minOf(event.oldIntervals.size, event.newIntervals.size)
        repeat(event.oldIntervals.size - common) { pointers.removeAt(start + common) }
        repeat(event.newIntervals.size - common) { pointers.add(start + common + it, Pointer()) }
      }
    }
  }

  fun create(interval: Interval): NotebookIntervalPointer = pointers[interval.ordinal]

  fun getForOrdinalIfExists(ordinal: Int): NotebookIntervalPointer? = pointers.getOrNull(ordinal)

  fun modifyPointers(changes: Iterable<Swap>) = synchronized(pointers) {
    for (swap in changes) {
      val first = pointers[swap.firstOrdinal]
      pointers[swap.firstOrdinal] = pointers[swap.secondOrdinal]
      pointers[swap.secondOrdinal] = first
    }
  }

  companion object {
    private val KEY = Key<NotebookIntervalPointerFactory>("NOTEBOOK_INTERVAL_POINTER_FACTORY")

    fun get(editor: Editor): NotebookIntervalPointerFactory = get(editor.document)

    fun get(document: Document): NotebookIntervalPointerFactory =
      document.getUserData(KEY) ?: NotebookIntervalPointerFactory(NotebookCellLinesProvider.forDocument(document)).also { document.putUserData(KEY, it) }

    fun getOrNull(editor: Editor): NotebookIntervalPointerFactory? = if (NotebookCellLines.hasSupport(editor)) get(editor) else null
  }
}

/** The text of a cell's content lines. */
fun Document.getContentText(interval: Interval): String =
  getText(com.intellij.openapi.util.TextRange(getLineStartOffset(interval.firstContentLine), getLineEndOffset(interval.lastContentLine)))

@JvmName("contentTextOf")
fun getContentText(document: Document, interval: Interval): String = document.getContentText(interval)
