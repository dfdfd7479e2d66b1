package com.intellij.jupyter.core.jupyter.structure

import com.intellij.ide.structureView.StructureViewModel
import com.intellij.ide.structureView.TreeBasedStructureViewBuilder
import com.intellij.openapi.editor.Editor
import org.jetbrains.plugins.notebooks.psi.jupyter.psi.JupyterFile

/** The structure view of a notebook: its markdown headings and titled code cells, nested by heading level. */
class JupyterStructureViewBuilder(val psiFile: JupyterFile) : TreeBasedStructureViewBuilder() {
  /**
   * Each call makes a new model. A null editor is allowed; the model then reports no cell status.
   */
  override fun createStructureViewModel(editor: Editor?): StructureViewModel = JupyterStructureViewModel(psiFile, editor)
}
