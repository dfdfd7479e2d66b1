/*
 * Gives a Jupyter PSI cell its loaded notebook in two forms: nullable, or throwing when the
 * notebook is missing. Each form is offered both as a function and as a property that delegates to
 * that function.
 */
package com.intellij.jupyter.core.extensions

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterExecutionException
import com.intellij.jupyter.core.jupyter.helper.getVirtualFile
import org.jetbrains.plugins.notebooks.psi.jupyter.psi.JupyterPsiCell

object JupyterPsiCellExt {
  /** The loaded notebook that the cell belongs to. */
  @JvmName("jupyterBackedVirtualFileOf")
  fun JupyterPsiCell.getJupyterBackedVirtualFile(): BackedNotebookVirtualFile? = getVirtualFile()

  /**
   * Turns a null lookup into a JupyterExecutionException that names the cell's file, for callers
   * that cannot go on without the notebook.
   */
  @JvmName("jupyterBackedVirtualFileOrThrowOf")
  fun JupyterPsiCell.getJupyterBackedVirtualFileOrThrow(): BackedNotebookVirtualFile =
    getJupyterBackedVirtualFile() ?: throw JupyterExecutionException("The cell's notebook ${containingFile.name} is not loaded")

  val JupyterPsiCell.jupyterBackedVirtualFile: BackedNotebookVirtualFile? get() = getJupyterBackedVirtualFile()

  val JupyterPsiCell.jupyterBackedVirtualFileOrThrow: BackedNotebookVirtualFile get() = getJupyterBackedVirtualFileOrThrow()
}
