/*
 * A menu action that offers one existing data file; choosing it stores that file's path, relative
 * to the notebook's folder, in the shared JupyterDataInputFileName. The path is computed once,
 * when the action is built, and is reused for the secondary text. The action is enabled only when
 * the file's extension is in JupyterAttachNewFileAction.SUPPORTED_EXTENSIONS.
 */
package com.intellij.jupyter.core.jupyter.data.input

import com.intellij.notebooks.jupyter.core.icons.JupyterCoreIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Path

internal class InputCellFileAction(private val file: VirtualFile, editor: Editor, val fileName: JupyterDataInputFileName) :
  DumbAwareAction(StringUtil.escapeMnemonics(file.name), null, JupyterCoreIcons.ImportDataCell) {

  /**
   * Relative to the editor file's parent directory: a notebook in /p/nb and a file /p/data/a.csv
   * give ../data/a.csv.
   */
  val relativePath: Path = editor.virtualFile!!.parent!!.toNioPath().toAbsolutePath().relativize(file.toNioPath().toAbsolutePath())

  override fun actionPerformed(e: AnActionEvent) {
    fileName.set(relativePath.toString())
  }

  override fun update(e: AnActionEvent) {
    // Shows the folder part of the relative path, or an empty string when the file sits beside the
    // notebook and the parent is null.
    e.presentation.putClientProperty(ActionUtil.SECONDARY_TEXT, relativePath.parent?.toString() ?: "")
    e.presentation.isEnabled = file.extension in JupyterAttachNewFileAction.SUPPORTED_EXTENSIONS
  }

  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT
}
