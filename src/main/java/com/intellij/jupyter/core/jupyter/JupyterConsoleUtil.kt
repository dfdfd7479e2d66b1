package com.intellij.jupyter.core.jupyter

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile

object JupyterConsoleUtil {
  val JUPYTER_CONSOLE_KEY: Key<Boolean> = Key<Boolean>("JUPYTER_CONSOLE_KEY")

  /**
   * The flag may sit on the file resolved from the document or on the editor's own virtual file,
   * so both are checked and either one set is enough. Editors that are not EditorImpl are checked
   * through the document only.
   */
  fun isNotebookViewerMode(editor: Editor): Boolean {
    val file = FileDocumentManager.getInstance().getFile(editor.document)
    val inDocument = file?.getUserData(JUPYTER_CONSOLE_KEY) ?: false
    val virtualFile = (editor as? EditorImpl)?.virtualFile
    val inVirtualFile = virtualFile?.getUserData(JUPYTER_CONSOLE_KEY) ?: false
    return inDocument || inVirtualFile
  }

  fun isNotebookViewerMode(virtualFile: VirtualFile): Boolean {
    return virtualFile.getUserData(JUPYTER_CONSOLE_KEY) ?: false
  }
}
