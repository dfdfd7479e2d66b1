package com.intellij.jupyter.core.jupyter.connections.execution

import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterRuntimeService
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterConfiguredServerConfig
import com.intellij.jupyter.core.jupyter.remote.vfs.JupyterRemoteVirtualFile
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/**
 * Whether the notebook's kernel runs on a server that the user configured: it may be another machine, reached only
 * through the server, whose files are not the IDE's. The notebook's running session tells, else its server settings.
 */
fun isRemoteRemoteJupyterServerSettings(project: Project, virtualFile: VirtualFile?): Boolean {
  if (virtualFile == null) return false
  // A file of the remote file tree lives on the server itself, so no session or settings are
  // consulted.
  if (virtualFile is JupyterRemoteVirtualFile) return true
  // A running session's settings come first; only without one do the stored or default settings
  // decide.
  val config = JupyterRuntimeService.getInstance(project).getRuntime(virtualFile)?.connectionSettings
               ?: JupyterConnectionSettingsManager.getInstance().getConfigForVirtualFileOrDefault(virtualFile, project)
  return config is JupyterConfiguredServerConfig
}
