package com.intellij.jupyter.core.jupyter.connections.execution.settings

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.openapi.project.Project

class JupyterExecutionSettings(val stopExecutionsOnFailure: Boolean)

object JupyterExecutionSettingsProvider {
  /** A failed cell stops the cells queued after it, as Jupyter's "run all" does. */
  @Suppress("UNUSED_PARAMETER")
  fun getSettings(project: Project, file: BackedNotebookVirtualFile): JupyterExecutionSettings = JupyterExecutionSettings(true)
}
