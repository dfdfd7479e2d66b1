// Stand-in for the Python plug-in's managed Jupyter server runner: instead of starting a server from the interpreter, it uses the local server that the registry key jupyter.managed.server.url points at (README: "Jupyter server").
package com.jetbrains.python.jupyter

import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.jupyter.core.jupyter.connections.execution.core.ManagedJupyterServerRunner
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerStarted
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterManagedServerConfig
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerExecution
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.vfs.VirtualFile

class LocalJupyterServerRunner : ManagedJupyterServerRunner {
  private val url: String get() = Registry.get(URL_KEY).asString().trim()

  override fun isApplicable(project: Project, file: VirtualFile, kernelName: String): Boolean = url.isNotEmpty()

  override suspend fun start(project: Project, file: VirtualFile, kernelName: String, settings: JupyterManagedServerConfig): JupyterServerExecution =
    JupyterServerExecution().apply {
      val parameters = JupyterConnectionParameters.fromUrl(url, settings)
      setConnected(parameters)
      changeState(JupyterServerStarted(parameters))
    }

  companion object {
    const val URL_KEY: String = "jupyter.managed.server.url"
  }
}
