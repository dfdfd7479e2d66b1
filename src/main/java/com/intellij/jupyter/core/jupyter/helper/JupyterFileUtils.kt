package com.intellij.jupyter.core.jupyter.helper

import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.jupyter.core.jupyter.nbformat.schema.JupyterNotebookSchemaVersion
import java.util.UUID

object JupyterFileUtils {
  /** A new notebook in the current nbformat with one empty code cell, as the editor shows an empty notebook. */
  fun createEmptyNotebook(): JupyterNotebook = JupyterNotebookSchemaVersion.loadNotebook(
    """{"cells": [{"cell_type": "code", "execution_count": null, "id": "${UUID.randomUUID().toString().take(8)}", "metadata": {}, "outputs": [], "source": []}],
      |"metadata": {}, "nbformat": 4, "nbformat_minor": 5}""".trimMargin())
}
