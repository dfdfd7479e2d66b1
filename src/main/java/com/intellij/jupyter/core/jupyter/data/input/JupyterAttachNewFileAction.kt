/*
 * Lets the user pick a new data file from disk and stores its path, relative to the notebook's
 * folder, in the shared JupyterDataInputFileName. The companion holds the extension list and
 * chooser descriptor, and InputCellFileAction also reads the list. attachNewFile can be called
 * directly with a project, without an action event.
 */
package com.intellij.jupyter.core.jupyter.data.input

import com.intellij.icons.AllIcons
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileChooser.FileChooser
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project

internal class JupyterAttachNewFileAction(private val editor: Editor, private val fileName: JupyterDataInputFileName) :
  DumbAwareAction(JupyterBundle.message("jupyter.data.input.toolbar.attach.new.file"), null, AllIcons.Actions.Upload) {

  companion object {
    /**
     * Extensions are compared as exact strings without dots, so InputCellFileAction disables a
     * file named A.CSV.
     */
    internal val SUPPORTED_EXTENSIONS = arrayOf("csv", "tsv",
                                                "xls", "xlsx", "xlsm")

    internal val tableDataFileChooserDescriptor = FileChooserDescriptorFactory.singleFile().withExtensionFilter(
      JupyterBundle.message("jupyter.data.input.data.files"), *SUPPORTED_EXTENSIONS)

    internal fun attachNewFile(project: Project, editor: Editor, fileName: JupyterDataInputFileName) {
      // A cancelled chooser yields null, which leaves fileName unchanged.
      FileChooser.chooseFile(tableDataFileChooserDescriptor, project, null)?.toNioPath()?.let { path ->
        val relativePath = editor.virtualFile!!.parent!!.toNioPath().toAbsolutePath().relativize(path.toAbsolutePath())
        fileName.set(relativePath.toString())
      }
    }
  }

  override fun actionPerformed(e: AnActionEvent) {
    // With no project in the event, nothing happens.
    val project = e.project ?: return
    attachNewFile(project, editor, fileName)
  }
}
