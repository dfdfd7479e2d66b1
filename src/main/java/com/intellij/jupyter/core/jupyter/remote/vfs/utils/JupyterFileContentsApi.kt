package com.intellij.jupyter.core.jupyter.remote.vfs.utils

import com.fasterxml.jackson.databind.JsonNode
import com.intellij.jupyter.core.jupyter.connections.http.JupyterRestClientErrorResponseException
import com.intellij.jupyter.core.jupyter.connections.server.JupyterServer
import com.intellij.jupyter.core.jupyter.connections.server.JupyterServers
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.notebooks.core.remote.JupyterRemotePath

/** The files of one Jupyter server, through its contents API. */
class JupyterFileContentsApi(private val server: JupyterServer) {
  /** The model of the file or folder at [path], or null when the server has none. */
  suspend fun getFileNode(path: JupyterRemotePath, includeContent: Boolean): JsonNode? =
    try {
      server.client.getContents(path.jupyterPath, includeContent)
    }
    catch (e: JupyterRestClientErrorResponseException) {
      // Only 404 means "no such file"; every other error response reaches the caller.
      if (e.code == 404) null else throw e
    }

  suspend fun delete(path: JupyterRemotePath) {
    // Errors from the server reach the caller, which then keeps its cache unchanged.
    server.client.deleteContents(path.jupyterPath)
  }

  /** Moves the file or folder at [from] to [to] on the same server. */
  suspend fun rename(from: JupyterRemotePath, to: JupyterRemotePath) {
    // Both paths go to the same server as this API; the authority of to is not checked.
    server.client.renameContents(from.jupyterPath, to.jupyterPath)
  }
}

/** The contents API of the configured server that this path's authority names, or null when no server is configured for it. */
fun JupyterRemotePath.getFileContentsApi(): JupyterFileContentsApi? {
  // No connection settings for the authority means no API, so callers treat the file as
  // unavailable.
  val config = JupyterConnectionSettingsManager.getInstance().getConnectionSettingsForAuthority(authority) ?: return null
  return JupyterFileContentsApi(JupyterServers.getInstance().getServer(config.toConnectionParameters()))
}
