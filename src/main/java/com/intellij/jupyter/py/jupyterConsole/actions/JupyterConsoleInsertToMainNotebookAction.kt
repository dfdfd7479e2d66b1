/*
 * Copies the selected cell of a Jupyter console into the notebook the console is attached to,
 * appending it after the notebook's last cell. `update` shows the action only when the console
 * file maps to a backing notebook file that is open in a Jupyter editor. `actionPerformed`
 * resolves the same chain of console file, backing file and editor, then puts the cell on the
 * clipboard. Inside one undoable write command it reads the cell back from the clipboard, inserts
 * it, copies any cell data, and scrolls to and selects the new cell.
 */
package com.intellij.jupyter.py.jupyterConsole.actions

import com.intellij.jupyter.core.core.api.actions.NotebookCellLinesEditHelper
import com.intellij.jupyter.core.core.impl.actions.NotebookCellLinesActionUtil
import com.intellij.jupyter.core.core.impl.actions.NotebookCellLinesDocumentUtils
import com.intellij.jupyter.core.core.impl.actions.NotebookCellLinesEditorUtils
import com.intellij.jupyter.core.core.impl.actions.NotebookCellsContents
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.JupyterConsoleUtil
import com.intellij.jupyter.core.jupyter.editor.JupyterFileEditor
import com.intellij.jupyter.core.jupyter.helper.getJupyterEditor
import com.intellij.jupyter.core.jupyter.helper.getJupyterNotebookFile
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.getCellSelectionModel
import com.intellij.notebooks.visualization.context.NotebookDataContext
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project

class JupyterConsoleInsertToMainNotebookAction : JupyterBaseConsoleAction() {
  override fun update(e: AnActionEvent) {
    val consoleVirtualFile = getJupyterNotebookFile(e.dataContext)
    // The service map takes the console's notebook file to its backing file, and the result is
    // cast to the nullable backed type.
    val realVirtualFile = getService().realVirtualFiles[consoleVirtualFile] as BackedNotebookVirtualFile?
    val realEditor: EditorImpl? = getRealEditor(e.project, realVirtualFile)
    // If any link in the console, backing file and editor chain is missing, the action is hidden.
    if (consoleVirtualFile == null || realVirtualFile == null || realEditor == null) {
      e.presentation.isEnabledAndVisible = false
      return
    }
    // The action is shown only when the console key is set to true, and otherwise the presentation
    // is left untouched.
    if (consoleVirtualFile.file.getUserData(JupyterConsoleUtil.JUPYTER_CONSOLE_KEY) == true) {
      e.presentation.isEnabledAndVisible = true
    }
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val consoleEditor: EditorImpl = getJupyterEditor(e.dataContext) ?: return
    val consoleCell = NotebookDataContext.getSelectedCellInterval(e.dataContext) ?: return
    val consoleVirtualFile = getJupyterNotebookFile(e.dataContext) ?: return
    val realVirtualFile = getService().realVirtualFiles[consoleVirtualFile] as BackedNotebookVirtualFile? ?: return
    val realEditor = getRealEditor(project, realVirtualFile) ?: return
    val realDocument = realEditor.document

    val cellLines = NotebookCellLines.get(realEditor)
    val consoleCellsContents = NotebookCellsContents(consoleEditor, listOf(consoleCell))
    // The insertion step below reads the cells back from the clipboard, so the user's clipboard
    // ends up holding this console cell.
    consoleCellsContents.pushToClipboard()
    // Using the interval count as the ordinal places the cell after the last one, so with 4
    // existing cells the new cell gets ordinal 4.
    val targetOrdinal = cellLines.intervals.size

    WriteCommandAction.writeCommandAction(project)
      .withName(this@JupyterConsoleInsertToMainNotebookAction.getTemplateText())
      .run<Throwable> {
        // If the clipboard no longer holds notebook cell contents, the command ends without
        // inserting anything.
        val cellsToInsert = NotebookCellsContents.getFromClipboard() ?: return@run
        val help = NotebookCellLinesEditHelper.getOrNull(realEditor)
        // When the editor has an edit helper, it shapes the text for the target position, and
        // otherwise the raw cell text is inserted.
        val textToInsert = help?.makeInsertedCells(cellsToInsert, targetOrdinal) ?: cellsToInsert.rawText
        val insertedCells = NotebookCellLinesDocumentUtils.insertCells(realDocument, cellLines, textToInsert, targetOrdinal)
        // Cell data such as outputs is copied only when the clipboard contents carry Jupyter
        // cells.
        cellsToInsert.jupyterCells?.let { outputData ->
          NotebookCellLinesActionUtil.setCellData(realEditor, cellLines, insertedCells, outputData, false)
        }

        NotebookCellLinesEditorUtils.scrollTo(realEditor, insertedCells.first().lines.first, ScrollType.MAKE_VISIBLE)
        realEditor.getCellSelectionModel()?.selectSingleCell(insertedCells.first())
      }
  }

  /**
   * Returns the first Jupyter editor open on the backing file, or null when none is open or it is
   * not an `EditorImpl`.
   */
  private fun getRealEditor(project: Project?, realVirtualFile: BackedNotebookVirtualFile?): EditorImpl? {
    if (project == null || realVirtualFile == null) return null
    val editors = FileEditorManager.getInstance(project).getEditors(realVirtualFile.file)
    val editor = editors.filterIsInstance<JupyterFileEditor>().firstOrNull()?.editor
    return editor as? EditorImpl
  }
}
