/*
 * Sends the code cells of a notebook editor's selection to JupyterRunner. The project comes from
 * the data context, and the editor and selection come from NotebookCellLinesActionUtil. Nothing
 * runs without a project, or when the editor has no loaded notebook file.
 */
package com.intellij.jupyter.core.jupyter.actions

import com.intellij.jupyter.core.core.api.actions.NotebookEditorRunActionsHandler
import com.intellij.jupyter.core.core.impl.actions.NotebookCellLinesActionUtil
import com.intellij.jupyter.core.jupyter.actions.utils.JupyterRunner
import com.intellij.jupyter.core.jupyter.helper.notebookFileOrNull
import com.intellij.notebooks.jupyter.core.jupyter.JupyterLanguage
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookIntervalPointerFactory
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext

/**
 * Runs the selected cells of a Jupyter notebook editor, which the run-cell actions reach through
 * [NotebookCellLinesActionUtil.withRunActionsHandler]. Markdown and raw cells are not sent to the kernel.
 */
class JupyterRunActionsHandler : NotebookEditorRunActionsHandler {
  override val language: String get() = JupyterLanguage.id

  override fun runSelectedCells(dataContext: DataContext) {
    val project = CommonDataKeys.PROJECT.getData(dataContext) ?: return
    NotebookCellLinesActionUtil.withCellLinesAndSelection(dataContext) { editor, _, selection ->
      val notebookFile = editor.notebookFileOrNull ?: return@withCellLinesAndSelection
      val pointers = NotebookIntervalPointerFactory.get(editor)
      // Each selected code interval becomes an interval pointer, so a cell is still found if edits
      // shift its ordinal while it waits to run.
      val cells = selection.selectedCells.filter { it.type == NotebookCellLines.CellType.CODE }.map { pointers.create(it) }
      JupyterRunner.runCells(project, cells, editor, notebookFile)
    }
  }
}
