package com.intellij.jupyter.core.core.impl.actions

import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookIntervalPointerFactory
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.editor.ScrollType

/**
 * Edits of whole cells in a notebook document, marker lines included.
 */
object NotebookCellLinesDocumentUtils {
  /**
   * Inserts [text], whole cells with their markers, so that its first cell gets the ordinal [intervalIndex]; answers the new
   * cells. With [moveCaret] the carets of the document's editors go to the first new cell.
   */
  fun insertCells(document: Document, notebookCellLines: NotebookCellLines, text: String, intervalIndex: Int, moveCaret: Boolean = true)
    : List<NotebookCellLines.Interval> {
    // Snapshot taken before the edit, used to count the cells the text adds.
    val before = notebookCellLines.intervals
    // Three cases: the document is empty, the text goes before cell [intervalIndex], or the text
    // goes after the end when intervalIndex is at least the cell count.
    when {
      document.textLength == 0 -> document.insertString(0, text)
      // The line break goes after the text, so the old cell's marker keeps its own line. In the
      // else branch below, the break goes before the text, so the text starts on a new line.
      intervalIndex < before.size -> document.insertString(document.getLineStartOffset(before[intervalIndex].lines.first), text + "\n")
      else -> document.insertString(document.textLength, "\n" + text)
    }
    val after = notebookCellLines.intervals
    // After inserting into an empty document, all cells count as new whatever [before] held.
    // Otherwise the count is the growth, for example 3 cells before and 5 after gives 2.
    val count = if (document.textLength == text.length) after.size else after.size - before.size
    // Clamped, so an index past the end gives an empty list instead of throwing. For example,
    // intervalIndex 3 with count 2 and 5 cells gives cells 3 and 4.
    val inserted = after.subList(intervalIndex.coerceAtMost(after.size), (intervalIndex + count).coerceAtMost(after.size))
    if (moveCaret && inserted.isNotEmpty()) {
      for (editor in EditorFactory.getInstance().getEditors(document)) {
        // Each editor's caret goes to the first content line below the marker, at column 0.
        editor.caretModel.moveToLogicalPosition(LogicalPosition(inserted.first().firstContentLine, 0))
      }
    }
    return inserted
  }

  /** Deletes the lines of [cells] with the line break that joined each to its neighbour; the pointers follow by themselves. */
  fun removeCells(document: Document, cells: List<NotebookCellLines.Interval>, ptrFactory: NotebookIntervalPointerFactory?) {
    // Works from the bottom up, so the line numbers of the cells not yet deleted stay valid.
    for (cell in cells.sortedDescending()) {
      // Read for each cell, because every deletion shortens the document.
      val lastLine = document.lineCount - 1
      // The else branch covers a cell that spans the whole document, which is then emptied.
      val (start, end) = when {
        cell.lines.last < lastLine -> document.getLineStartOffset(cell.lines.first) to document.getLineStartOffset(cell.lines.last + 1)
        // A cell that ends the document is deleted from the end of the line above it, taking the
        // break before it, so no empty line is left.
        cell.lines.first > 0 -> document.getLineEndOffset(cell.lines.first - 1) to document.textLength
        else -> 0 to document.textLength
      }
      document.deleteString(start, end)
    }
  }
}

object NotebookCellLinesEditorUtils {
  fun scrollTo(editor: Editor, line: Int, scrollType: ScrollType) =
    editor.scrollingModel.scrollTo(LogicalPosition(line, 0), scrollType)
}
