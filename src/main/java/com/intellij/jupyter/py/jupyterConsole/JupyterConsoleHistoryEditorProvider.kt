/*
 * Builds the editor for a console's history. It creates a plain text editor over the cells'
 * document of the backing notebook, reports it to the notebook editor service, and wraps it as a
 * console-history Jupyter editor.
 */
package com.intellij.jupyter.py.jupyterConsole

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.editor.NotebookFileEditorService
import com.intellij.jupyter.core.jupyter.editor.JupyterFileEditor
import com.intellij.jupyter.core.jupyter.editor.JupyterFileEditorProvider
import com.intellij.jupyter.core.jupyter.editor.JupyterFileEditorProviderImpl
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.fileEditor.TextEditorImpl
import com.intellij.openapi.project.Project

/** The notebook editor of a console's history: the console's cells, with the console's context menu and gutter actions. */
class JupyterConsoleHistoryEditorProvider : JupyterFileEditorProvider() {
  override fun createJupyterFileEditor(project: Project, file: BackedNotebookVirtualFile): JupyterFileEditor {
    val document = JupyterFileEditorProviderImpl.cellsDocument(project, file)
    // The final false asks for an editable editor, not a viewer. The editor is bound to the
    // backing file so it edits that notebook's cells.
    val editor = EditorFactory.getInstance().createEditor(document, project, file.file, false) as EditorImpl
    // This runs before the wrap, so the service learns of the editor before any JupyterFileEditor
    // exists for it.
    NotebookFileEditorService.getInstance().onNotebookFileEditorCreated(editor)
    return JupyterFileEditor.createConsoleHistoryJupyterFileEditor(TextEditorImpl(editor))
  }
}
