package com.intellij.jupyter.core.jupyter.connections.action

import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterNotebookRuntimeSettings
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterRuntimeService
import com.intellij.jupyter.core.jupyter.helper.getNotebookFile
import com.intellij.openapi.actionSystem.AnActionEvent

/** How the action's notebook runs (server config, session if one is up); null before it first runs. */
fun AnActionEvent.getJupyterNotebookRuntimeSettings(): JupyterNotebookRuntimeSettings? {
  val project = project ?: return null
  val file = getNotebookFile() ?: return null
  // Looked up by the underlying file (file.file), while the session lookup takes the notebook file
  // itself.
  return JupyterRuntimeService.getInstance(project).getRuntime(file.file)
}
