/*
 * Asks the user for a data file, keeps its path on the notebook editor as user data, then runs the
 * parent insert action. When the new cell is reported through onCellInserted, the stored path is
 * made relative to the notebook's folder and written into the cell's data-input metadata. The path
 * lives on the editor between these two calls, so it must be stored before super.actionPerformed
 * runs.
 */
package com.intellij.jupyter.core.jupyter.data.input

import com.intellij.icons.AllIcons
import com.intellij.jupyter.core.core.impl.actions.JupyterActonUpdater
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.helper.notebookFileOrNull
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.cellSelectionModel
import com.intellij.notebooks.visualization.hasCellSelectionModelSupport
import com.intellij.notebooks.visualization.context.NotebookDataContext
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.fileChooser.FileChooser
import com.intellij.openapi.util.Key
import java.nio.file.Path

internal class NotebookSelectFileAndInsertDataInputCellAction : NotebookInsertDataInputCellAction() {

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val file = FileChooser.chooseFile(JupyterAttachNewFileAction.tableDataFileChooserDescriptor, project, null)
    // Cancelling the chooser gives null, so the action stops before any cell is inserted.
    val path = file?.toNioPath() ?: return
    // Remember the chosen file on the editor so that onCellInserted can attach it to the new cell
    NotebookDataContext.getNotebookEditor(e.dataContext)?.takeIf { it.hasCellSelectionModelSupport }?.let { editor ->
      NotebookCellLines.get(editor)
      // Without a cell selection model the path is not stored, though the parent action still
      // runs.
      editor.cellSelectionModel ?: return@let
      editor.putUserData(selectedFile, path)
    }
    super.actionPerformed(e)
  }

  override fun onCellInserted(editor: EditorImpl, interval: NotebookCellLines.Interval) {
    super.onCellInserted(editor, interval)
    val cell = editor.notebookFileOrNull?.notebookOrNull?.getCell(interval.ordinal)
    // With no stored path there is nothing to attach, so the cell keeps the parent's default
    // content.
    val file = editor.getUserData(selectedFile) ?: return
    if (cell != null) {
      val relativePath = editor.virtualFile!!.parent!!.toNioPath().toAbsolutePath().relativize(file.toAbsolutePath())
      // Copies the existing import metadata (or its default) and replaces only the first
      // constructor argument with the relative path, keeping the other fields.
      cell.dataInputMetadata = cell.importFileMetadataOrDefault.copy(relativePath.toString())
    }
  }

  override fun createActionUpdater(): JupyterActonUpdater {
    return super.createActionUpdater().derive {
      addVisualCustomizer { action, e ->
        e.presentation.setText(JupyterBundle.message("jupyter.data.input.toolbar.attach.new.file"))
        e.presentation.setIcon(AllIcons.Actions.Upload)
      }
    }
  }

  companion object {
    /**
     * Per-editor key that holds the chosen file's path between actionPerformed and onCellInserted.
     */
    private val selectedFile = Key<Path>("DataSpell Add Cell Selected File")
  }
}
