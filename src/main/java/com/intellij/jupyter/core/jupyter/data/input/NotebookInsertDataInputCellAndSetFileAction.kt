/*
 * Extends the data-input cell insert action for one fixed file: once the parent class inserts a
 * cell, that cell is tagged with the file's path relative to the notebook's folder. The menu entry
 * shows the file name and the file's relative folder, and is enabled only for supported
 * extensions.
 */
package com.intellij.jupyter.core.jupyter.data.input

import com.intellij.jupyter.core.core.impl.actions.JupyterActonUpdater
import com.intellij.jupyter.core.jupyter.helper.notebookFileOrNull
import com.intellij.notebooks.jupyter.core.icons.JupyterCoreIcons
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.hasCellSelectionModelSupport
import com.intellij.notebooks.visualization.context.NotebookDataContext
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.vfs.VirtualFile

internal class NotebookInsertDataInputCellAndSetFileAction(
  private val file: VirtualFile,
) : NotebookInsertDataInputCellAction() {

  override fun onCellInserted(editor: EditorImpl, interval: NotebookCellLines.Interval) {
    super.onCellInserted(editor, interval)
    // Looks up the notebook cell at the inserted interval's ordinal; if the editor has no notebook
    // or no such cell, nothing is tagged.
    val cell = editor.notebookFileOrNull?.notebookOrNull?.getCell(interval.ordinal) ?: return
    // Relativizing absolute paths gives a path from the notebook's directory, so it can point
    // upward with "..".
    val relativePath = editor.virtualFile!!.parent!!.toNioPath().toAbsolutePath().relativize(file.toNioPath().toAbsolutePath())
    cell.setFileInfo(relativePath.toString())
  }

  override fun createActionUpdater(): JupyterActonUpdater {
    return super.createActionUpdater().derive {
      addVisualCustomizer { action, e ->
        e.presentation.setText(file.name, false)
        e.presentation.setIcon(JupyterCoreIcons.ImportDataCell)

        val editor = NotebookDataContext.getNotebookEditor(e.dataContext)?.takeIf { it.hasCellSelectionModelSupport }
        if (editor != null) {
          val relativePath = editor.virtualFile!!.parent!!.toNioPath().toAbsolutePath().relativize(file.toNioPath().toAbsolutePath())
          val parentPath = relativePath.parent?.toString() ?: ""
          e.presentation.putClientProperty(ActionUtil.SECONDARY_TEXT, parentPath)
        }

        e.presentation.setEnabled(file.extension in JupyterAttachNewFileAction.SUPPORTED_EXTENSIONS)
      }
    }
  }
}
