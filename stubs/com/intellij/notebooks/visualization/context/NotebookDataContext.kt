// Stand-in for the notebook UI layer's data context: the notebook editor of an action's context and its cells.
package com.intellij.notebooks.visualization.context

import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.cellSelectionModel
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.editor.impl.EditorImpl

object NotebookDataContext {
  @JvmField val NOTEBOOK_CELL_INSERT_ABOVE: DataKey<Boolean> = DataKey.create("NOTEBOOK_CELL_INSERT_ABOVE")
  @JvmField val SHOW_TEXT: DataKey<Boolean> = DataKey.create("NOTEBOOK_SHOW_TEXT")
  @JvmField val HOVERED_INTERVAL: DataKey<NotebookCellLines.Interval> = DataKey.create("NOTEBOOK_HOVERED_INTERVAL")

  /** The context's editor when it shows a notebook (.ipynb). */
  fun getNotebookEditor(dataContext: DataContext): EditorImpl? =
    (CommonDataKeys.EDITOR.getData(dataContext) as? EditorImpl)?.takeIf { it.virtualFile?.extension == "ipynb" }

  /** The cell that holds the notebook editor's caret. */
  fun getSelectedCellInterval(dataContext: DataContext): NotebookCellLines.Interval? =
    getNotebookEditor(dataContext)?.cellSelectionModel?.primarySelectedCell

  @JvmName("selectedCellIntervalOf")
  fun DataContext.getSelectedCellInterval(): NotebookCellLines.Interval? = getSelectedCellInterval(this)

  fun getHoveredInterval(dataContext: DataContext): NotebookCellLines.Interval? =
    HOVERED_INTERVAL.getData(dataContext) ?: getSelectedCellInterval(dataContext)
}
