package host

import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookIntervalPointer

/** Points at the cell with a fixed index (the notebook is not edited while the tests run it). */
class CellPointer(private val ordinal: Int) : NotebookIntervalPointer {
  /**
   * Always reports a code cell at the given ordinal; the cell's real type is never looked at.
   */
  override fun get(): NotebookCellLines.Interval = NotebookCellLines.Interval(ordinal, NotebookCellLines.CellType.CODE)
}
