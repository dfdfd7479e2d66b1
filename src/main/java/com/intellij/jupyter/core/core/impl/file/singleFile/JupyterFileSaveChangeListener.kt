package com.intellij.jupyter.core.core.impl.file.singleFile

import com.intellij.jupyter.core.jupyter.editor.JupyterCellLinesProvider
import com.intellij.jupyter.core.jupyter.helper.notebookFileOrNull
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookCellLinesListener
import com.intellij.notebooks.visualization.NotebookCellLinesProvider
import com.intellij.notebooks.visualization.getContentText
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.util.Key
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

/**
 * Keeps a notebook in step with its editor's text: every change of the cells is written into the notebook's cells (a changed cell
 * keeps its outputs and metadata, removed cells go, new cells come empty), and into the notebook file's document, so that saving the documents saves what the editor shows.
 */
object JupyterFileSaveChangeListener {
  private val INSTALLED = Key<Boolean>("JUPYTER_FILE_SAVE_CHANGE_LISTENER")

  fun setup(editor: Editor) {
    val document = editor.document
    // The flag makes a second setup for the same document do nothing, so each change is applied
    // once. It is set before the notebook check, so a document that had no notebook then is never
    // set up later.
    if (document.getUserData(INSTALLED) == true) return
    document.putUserData(INSTALLED, true)
    val backed = editor.notebookFileOrNull ?: return
    val cellLines = NotebookCellLinesProvider.forDocument(document)
    cellLines.listeners += NotebookCellLinesListener { event ->
      val notebook = backed.notebook
      // An event with neither old nor new intervals changes nothing.
      val start = event.oldIntervals.firstOrNull()?.ordinal ?: event.newIntervals.firstOrNull()?.ordinal ?: return@NotebookCellLinesListener
      // Cells present both before and after are updated in place. The surplus old ones are removed
      // at start + common, and each removal shifts the next one into that index. With 3 old and 1
      // new, common is 1 and two cells are removed at start + 1.
      val common = minOf(event.oldIntervals.size, event.newIntervals.size)
      repeat(event.oldIntervals.size - common) { notebook.removeCell(start + common) }
      // A cell with no content lines gets an empty source instead of text read from the document.
      event.newIntervals.forEachIndexed { i, interval ->
        val source = if (interval.contentLines.isEmpty()) "" else document.getContentText(interval)
        if (i < common) {
          val cell = notebook.getCell(interval.ordinal)
          cell.cellType = interval.jupyterCellType()
          // Assigned only when it differs, so an unchanged cell is not touched.
          if (cell.source != source) cell.source = source
        }
        else notebook.addCell(interval.ordinal) {
          // A new cell gets only a type and source, inserted at its own ordinal.
          cellType = interval.jupyterCellType()
          this.source = source
        }
      }
      // The notebook file's own document holds the notebook's JSON, so that saving the documents saves the notebook.
      FileDocumentManager.getInstance().getDocument(backed.file)?.setText(backed.toJsonText())
    }
  }

  /** The type the notebook keeps for a cell: a data-input cell stays one, other code cells (e.g. "#%% sql") are code. */
  private fun NotebookCellLines.Interval.jupyterCellType(): JupyterCellType = when (val type = JupyterCellLinesProvider.Util.getJupyterCellType(this)) {
    JupyterCellType.MARKDOWN, JupyterCellType.RAW, JupyterCellType.DATA_INPUT -> type
    else -> JupyterCellType.CODE
  }
}
