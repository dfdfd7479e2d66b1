/*
 * Converts notebook cells into and out of the data-input cell type, but only once the editor's
 * notebook is initialized. convertCell returns true when it did a conversion and false when it did
 * not. Turning a cell into data input replaces it with an empty code cell tagged data_input and
 * resets its metadata. Turning data input into code generates code from the stored file name and
 * variable name.
 */
package com.intellij.jupyter.core.jupyter.data.input

import com.intellij.jupyter.core.core.impl.actions.NotebookCellConverter
import com.intellij.jupyter.core.core.impl.actions.NotebookCellConverterTask
import com.intellij.jupyter.core.editor.handlers.DataInputCodeGenerationContext
import com.intellij.jupyter.core.jupyter.editor.JupyterCellLinesProvider
import com.intellij.jupyter.core.jupyter.editor.isJupyterInitialized
import com.intellij.jupyter.core.jupyter.helper.getNotebookFileOrNull
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.notebooks.visualization.NotebookCellLines
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

internal class JupyterDataInputCellConverter: NotebookCellConverter {

  override fun convertCell(task: NotebookCellConverterTask): Boolean {
    if (!task.editor.isJupyterInitialized()) {
      return false
    }

    return when {
      task.newType.jupyterCellType == JupyterCellType.DATA_INPUT -> {
        convertToDataInputCell(task)
      }
      // A data-input cell is handled only when its target type is CODE; every other target returns
      // false.
      JupyterCellLinesProvider.Util.getJupyterCellType(task.interval) == JupyterCellType.DATA_INPUT -> {
        when (task.newType.jupyterCellType) {
          JupyterCellType.CODE -> convertInputCellToCodeCell(task)
          else -> false
        }
      }
      else -> false
    }
  }

  private fun convertToDataInputCell(task: NotebookCellConverterTask): Boolean {
    // An empty code cell tagged data_input; a null result aborts with false before the editor is
    // touched.
    val cellCode = task.editHelper.makeCell("", NotebookCellLines.CellType.CODE, "data_input") ?: return false
    val converted = replaceCellWithUndoSupport(task.editor, cellCode, task.interval, task.cellLines)
    // Resets the metadata of the single replaced cell to the default, with no file and no
    // variable. If the notebook model is unavailable this step is skipped, but true is still
    // returned.
    getJupyterCell(converted.single(), task)?.apply { dataInputMetadata = JupyterDataInputCellMetadata.default }
    return true
  }

  private fun convertInputCellToCodeCell(task: NotebookCellConverterTask): Boolean {
    val interval = task.interval
    val editor = task.editor
    val project = editor.project ?: return false
    val notebookFile = editor.getNotebookFileOrNull() ?: return false
    // Without metadata or a stored file name there is nothing to generate from, so the cell is
    // left as it is.
    val metadata = notebookFile.notebook.getCell(interval.ordinal).dataInputMetadata ?: return false
    val fileName = metadata.fileName ?: return false
    // Resolves the stored name against the notebook's directory, undoing the relativize used when
    // the name was stored. For example, ../data/a.csv in /p/nb becomes /p/nb/../data/a.csv.
    val path = editor.virtualFile!!.toNioPath().parent!!.resolve(fileName)


    val generatedCell = JupyterDataInputUtil.generateCell(notebookFile, project,
                                                          JupyterDataInputPathWithVariableName(path, metadata.variableName),
                                                          DataInputCodeGenerationContext.FOR_CONVERSION)
    val cellText = task.editHelper.makeCell(generatedCell, NotebookCellLines.CellType.CODE) ?: return false
    replaceCellWithUndoSupport(editor, cellText, interval, NotebookCellLines.get(editor))

    return true
  }

  private fun getJupyterCell(interval: NotebookCellLines.Interval, task: NotebookCellConverterTask): JupyterCell? {
    return task.editor.getNotebookFileOrNull()?.notebookOrNull?.getCell(interval.ordinal)
  }
}
