package com.intellij.jupyter.core.jupyter.helper

import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.jupyter.core.jupyter.nbformat.schema.JupyterNotebookSchemaVersion

/**
 * The added cell takes the builder's defaults, since the block sets nothing.
 */
object JupyterFileUtils {
  /** A new notebook in the current nbformat with one empty code cell, as the editor shows an empty notebook. */
  fun createEmptyNotebook(): JupyterNotebook = JupyterNotebookSchemaVersion.loadNotebook("").apply { addCell {} }
}
