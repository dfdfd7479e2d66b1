/*
 * Creates a notebook editor over a document of the notebook's cells. That document is made once
 * per notebook file and cached on the file, with one PSI file bound to both. Every editor of that
 * file then shares the same document.
 */
package com.intellij.jupyter.core.jupyter.editor

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.editor.NotebookFileEditorService
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.fileEditor.TextEditorImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.psi.PsiDocumentManager
import org.jetbrains.plugins.notebooks.psi.jupyter.psi.JupyterFile

/** The notebook editor provider the plug-in registers: a text editor over the notebook's cells, "#%%" markers between them. */
class JupyterFileEditorProviderImpl : JupyterFileEditorProvider() {
  override fun createJupyterFileEditor(project: Project, file: BackedNotebookVirtualFile): JupyterFileEditor {
    // The last argument false opens a normal, editable editor over the shared cells document.
    val editor = EditorFactory.getInstance().createEditor(cellsDocument(project, file), project, file.file, false) as EditorImpl
    NotebookFileEditorService.getInstance().onNotebookFileEditorCreated(editor)
    return JupyterFileEditor.createJupyterFileEditor(project, TextEditorImpl(editor))
  }

  companion object {
    /**
     * Cached on the notebook's virtual file, so a second editor reuses the first document instead
     * of making a new copy from the notebook's source.
     */
    private val CELLS_DOCUMENT = Key<Document>("JUPYTER_CELLS_DOCUMENT")

    /** The document of the notebook's cells, one per notebook file, with its notebook PSI. */
    fun cellsDocument(project: Project, file: BackedNotebookVirtualFile): Document =
      file.file.getUserData(CELLS_DOCUMENT) ?: EditorFactory.getInstance().createDocument(file.notebook.asSource()).also {
        // The same JupyterFile is put on both the document and the virtual file, so a PSI lookup
        // through either one finds it; the cache entry is set last.
        val psi = JupyterFile(project, it, file.file)
        it.putUserData(PsiDocumentManager.PSI_FILE, psi)
        file.file.putUserData(PsiDocumentManager.PSI_FILE, psi)
        file.file.putUserData(CELLS_DOCUMENT, it)
      }
  }
}
