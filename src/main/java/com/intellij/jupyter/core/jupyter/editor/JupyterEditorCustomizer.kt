package com.intellij.jupyter.core.jupyter.editor

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

/** Adds to every notebook editor once it is created (registered under com.intellij.jupyter.editorCustomizer). */
interface JupyterEditorCustomizer {
  /**
   * notebookFile may be null, so an implementation must work without a notebook file.
   */
  fun onEditorCreated(project: Project, editor: JupyterFileEditor, notebookFile: BackedNotebookVirtualFile?)

  companion object {
    val EP = ExtensionPointName<JupyterEditorCustomizer>("com.intellij.jupyter.editorCustomizer")
  }
}
