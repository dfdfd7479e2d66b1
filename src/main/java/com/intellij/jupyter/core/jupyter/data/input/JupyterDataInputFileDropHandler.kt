/*
 * Turns files dropped onto a Jupyter notebook editor into new data-input code cells and runs them.
 * Only files with an applicable table data handler become cells. Directories and unsupported files
 * are opened in editor tabs instead. handleDrop first checks the editor type and the input-cells
 * setting. It then filters the files inside a read action, inserts the cells in one write command,
 * and finally runs the inserted cells in an EDT write action. If no dropped file is supported, the
 * whole drop is declined, and even the other files are not opened.
 */
package com.intellij.jupyter.core.jupyter.data.input

import com.intellij.jupyter.core.core.api.actions.NotebookCellLinesEditHelper
import com.intellij.jupyter.core.core.impl.actions.NotebookCellLinesDocumentUtils
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.editor.handlers.TableDataFileDropHandler
import com.intellij.jupyter.core.fus.DataDropHandlerCollector
import com.intellij.jupyter.core.jupyter.actions.utils.JupyterRunner
import com.intellij.jupyter.core.jupyter.helper.getNotebookFileOrNull
import com.intellij.notebooks.jupyter.core.jupyter.isJupyterLanguage
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.getCellSelectionModel
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.notebooks.visualization.NotebookIntervalPointerFactory
import com.intellij.openapi.application.edtWriteAction
import com.intellij.openapi.application.readAction
import com.intellij.openapi.command.writeCommandAction
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.FileDropEvent
import com.intellij.openapi.editor.FileDropHandler
import com.intellij.openapi.editor.FileDropManager
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtilRt
import com.intellij.psi.PsiDocumentManager
import java.io.File

private class JupyterDataInputFileDropHandler : FileDropHandler {
  override suspend fun handleDrop(e: FileDropEvent): Boolean {
    // Only EditorImpl is accepted because insertImportCells requires that type.
    if (e.editor !is EditorImpl) {
      return false
    }
    val editor = e.editor as EditorImpl

    val enabled = JupyterDataInputSettings.inputCellsEnabled(editor)
    if (!enabled) {
      return false
    }

    val project = e.project
    val notebookFile = editor.getNotebookFileOrNull() ?: return false

    // filterFiles reads document and PSI state, so it runs under a read action. A null result
    // covers a disposed or read-only editor, a non-Jupyter file, or no supported file.
    val files = readAction {
      filterFiles(e.files, editor, project)
    } ?: return false

    // If cell creation throws, the error is only logged and an empty list is run, so the other
    // files still open and the drop still returns true.
    val insertedCells =
      try {
        writeCommandAction(
          project,
          JupyterDataInputFileDropHandler::class.java.name) {
            insertImportCells(editor, files.filesWithHandlers, notebookFile)
          }
      }
      catch (ex: Exception) {
        Logger.getInstance(JupyterDataInputFileDropHandler::class.java).warn("Error during cells creation on drag and drop", ex)
        emptyList()
      }

    edtWriteAction {
      JupyterRunner.runCells(project, insertedCells, editor, notebookFile)
    }

    // These are directories and files for which no table data handler applies.
    if (files.otherFiles.isNotEmpty()) {
      project.service<FileDropManager>().openFilesInTab(editor, files.otherFiles)
    }

    return true
  }

  private data class FilteredFiles(
    val filesWithHandlers: List<JupyterDataInputCellMetadata>,
    val otherFiles: List<File>,
  )

  /**
   * The stored paths are relative to the notebook's directory. For example, a notebook at
   * /a/nb.ipynb and a dropped file /a/data/x.csv give "data/x.csv".
   */
  private fun filterFiles(files: Collection<File>, editor: Editor, project: Project): FilteredFiles? {
    if (editor.isDisposed) {
      return null
    }

    if (!editor.document.isWritable) {
      return null
    }

    val psiFile = PsiDocumentManager.getInstance(project).getPsiFile(editor.document) ?: return null
    if (!psiFile.fileType.isJupyterLanguage()) {
      return null
    }

    val notebookFile = editor.getNotebookFileOrNull() ?: return null

    val supportedFiles = arrayListOf<JupyterDataInputCellMetadata>()
    val otherFiles = arrayListOf<File>()

    /**
     * The !! assumes the notebook file always has a parent directory.
     */
    val notebookParentDir = notebookFile.file.parent!!.toNioPath().toAbsolutePath()

    files.forEach {
      // Anything that is not a regular file, such as a directory, skips the handler lookup.
      if (!it.isFile) {
        otherFiles.add(it)
        return@forEach
      }

      val dropHandler = TableDataFileDropHandler.findApplicable(notebookFile.notebook, it.extension)
      if (dropHandler != null) {
        val relativeFilePath = notebookParentDir.relativize(it.toPath().toAbsolutePath()).toString()
        // The suggestion starts from "df_" plus the base name, so sales.csv is passed as
        // "df_sales". A blank result is stored as null.
        val suggestedVariableName = dropHandler.nameSuggester.createDataframeName(project, "df_${it.nameWithoutExtension}").takeIf { it.isNotBlank() }
        supportedFiles.add(JupyterDataInputCellMetadata(relativeFilePath, suggestedVariableName))
      }
      else {
        otherFiles.add(it)
      }
    }

    if (supportedFiles.isEmpty()) {
      return null
    }

    return FilteredFiles(supportedFiles, otherFiles)
  }

  /**
   * Builds one empty code cell with the "data_input" language and repeats its text once per file.
   * All copies go into the document in a single insertion, directly after the primary selected
   * cell. The inserted intervals are paired with the files in order to attach their metadata, and
   * the result is returned as interval pointers for JupyterRunner.runCells.
   */
  private fun insertImportCells(
    editor: EditorImpl,
    files: List<JupyterDataInputCellMetadata>,
    notebookFile: BackedNotebookVirtualFile,
  ): List<NotebookIntervalPointer> {
    // create code cells in command
    val cellEditHelper = NotebookCellLinesEditHelper.getOrNull(editor)!!
    val cellLines = NotebookCellLines.get(editor)

    val emptyTableCell = cellEditHelper.makeCell(
      codeLines = "",
      cellType = NotebookCellLines.CellType.CODE,
      sourceCodeLanguage = "data_input",
    )!!
    // For three files this yields three copies of the same cell text joined by "\n".
    val cell = files.joinToString(separator = "\n") { emptyTableCell }
    val insertedIntervals = NotebookCellLinesDocumentUtils.insertCells(
      document = editor.document,
      notebookCellLines = cellLines,
      text = cell,
      intervalIndex = editor.getCellSelectionModel()!!.primarySelectedCell.ordinal + 1,
      moveCaret = false,
    )

    val notebook = notebookFile.notebook
    // zip pairs the i-th inserted cell with the i-th file. If the two counts differ, the surplus
    // entries get no metadata.
    insertedIntervals.zip(files).forEach { (cellInterval, importFileMetadata) ->
      val jupyterCell = notebook.getCell(cellInterval.ordinal)
      jupyterCell.dataInputMetadata = importFileMetadata
      // The event is reported once per cell, each time with the total number of dropped supported
      // files.
      DataDropHandlerCollector.readingTableDataCellCreated(
        TableDataFileDropHandler.findApplicable(notebook, FileUtilRt.getExtension(importFileMetadata.fileName.orEmpty())),
        files.size,
        notebookFile.file.fileType
      )
    }

    val pointerFactory = NotebookIntervalPointerFactory.get(editor)
    return insertedIntervals.map { pointerFactory.create(it) }
  }
}
