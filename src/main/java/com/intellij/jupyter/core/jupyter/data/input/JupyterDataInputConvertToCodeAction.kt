/*
 * Offers an action that turns a DATA_INPUT cell into an ordinary cell. update() runs on a
 * background thread and checks the cell's file import metadata first, then its table metadata, to
 * pick the label and enable state. actionPerformed() checks in the same order, then either
 * generates file-loading code that replaces the cell or converts the selected cells to SQL, each
 * inside a named write command.
 */
package com.intellij.jupyter.core.jupyter.data.input

import com.intellij.jupyter.core.core.api.actions.NotebookCellLinesEditHelper
import com.intellij.jupyter.core.core.impl.actions.NotebookCellConverter
import com.intellij.jupyter.core.editor.handlers.DataInputCodeGenerationContext
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.editor.JupyterCellLinesProvider
import com.intellij.jupyter.core.jupyter.helper.jupyterEditor
import com.intellij.jupyter.core.jupyter.helper.jupyterNotebookFile
import com.intellij.jupyter.core.jupyter.lang.JupyterLangData
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.cellSelectionModel
import com.intellij.notebooks.visualization.context.NotebookDataContext.getSelectedCellInterval
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.project.DumbAwareAction
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

private class JupyterDataInputConvertToCodeAction : DumbAwareAction() {
  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }

  override fun update(e: AnActionEvent) {
    val interval = e.dataContext.getSelectedCellInterval()
    // Visibility is set first for any data-input cell; the branches below may hide the action
    // again.
    if (interval != null && JupyterCellLinesProvider.Util.getJupyterCellType(interval) == JupyterCellType.DATA_INPUT) {
      e.presentation.isVisible = true

      val notebookFile = e.dataContext.jupyterNotebookFile
      val jupyterCell = notebookFile?.notebook?.getCellOrNull(interval.ordinal)
      // File metadata takes priority over table metadata; setTableInfo clears file metadata, so a
      // cell normally carries only one.
      if (jupyterCell?.hasFileMetadata == true) {
        e.presentation.setEnabledAndVisible(true)
        e.presentation.text = JupyterBundle.message("action.JupyterConvertDataImportToCodeAction.to.code.text")
        e.presentation.description = JupyterBundle.message("action.JupyterConvertDataImportToCodeAction.to.code.description")
      }
      else if (jupyterCell?.hasTableMetadata == true) {
        e.presentation.setEnabledAndVisible(true)
        e.presentation.text = JupyterBundle.message("action.JupyterConvertDataImportToCodeAction.to.sql.text")
        e.presentation.description = JupyterBundle.message("action.JupyterConvertDataImportToCodeAction.to.sql.description")
      }
      else {
        // With neither kind of metadata, the default code label is still set, but the action is
        // disabled and hidden.
        e.presentation.setEnabledAndVisible(false)
        e.presentation.text = JupyterBundle.message("action.JupyterConvertDataImportToCodeAction.to.code.text")
        e.presentation.description = JupyterBundle.message("action.JupyterConvertDataImportToCodeAction.to.code.description")
      }

    }
    else {
      e.presentation.setEnabledAndVisible(false)
    }
  }

  override fun actionPerformed(e: AnActionEvent) {
    val interval = e.dataContext.getSelectedCellInterval() ?: return
    val notebookFile = e.dataContext.jupyterNotebookFile ?: return
    // Unlike update(), this uses getCell with no null fallback, so the interval ordinal is
    // expected to name an existing cell.
    val jupyterCell = notebookFile.notebook.getCell(interval.ordinal)
    if (jupyterCell.hasFileMetadata) {
      val dataSourceImport = jupyterCell.dataInputMetadata ?: return
      val fileName = dataSourceImport.fileName ?: return
      val editor = e.dataContext.jupyterEditor ?: return
      val project = editor.project ?: return
      // The stored file name is resolved against the notebook file's directory: notebook
      // /work/nb.ipynb with data.csv gives /work/data.csv, and an absolute name is kept as it is.
      val path = editor.virtualFile!!.toNioPath().parent!!.resolve(fileName)

      val context = DataInputCodeGenerationContext.FOR_CONVERSION
      val newCell = JupyterDataInputUtil.generateCell(notebookFile, project, JupyterDataInputPathWithVariableName(path, dataSourceImport.variableName), context)
      val cellText = NotebookCellLinesEditHelper.getOrNull(editor)
        ?.makeCell(newCell, NotebookCellLines.CellType.CODE)
        ?: return
      // The generated code cell replaces the data-input cell's interval in one write command named
      // after the action text, with undo support.
      WriteCommandAction.writeCommandAction(project).withName(e.presentation.text).run<Nothing> { NotebookCellConverter.replaceCellWithUndoSupport(editor, cellText, interval, NotebookCellLines.get(editor)) }
    }
    else if (jupyterCell.hasTableMetadata) {
      val editor = e.dataContext.jupyterEditor ?: return
      val project = editor.project ?: return
      WriteCommandAction.writeCommandAction(project).withName(e.presentation.text).run<Nothing> {
        // A return here only leaves the run block, so a missing selection model or missing SQL
        // language data makes the action do nothing.
        val cellSelectionModel = editor.cellSelectionModel ?: return@run
        val langData = JupyterLangData.getDataByJupyterCellType(notebookFile, JupyterCellType.SQL) ?: return@run
        // Conversion works on the cells in the selection model rather than on the interval read
        // above.
        NotebookCellConverter.convertCells(editor, NotebookCellLines.get(editor), cellSelectionModel, langData)
      }
    }
  }
}
