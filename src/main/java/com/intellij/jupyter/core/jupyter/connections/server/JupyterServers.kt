/*
 * An application service that keeps one JupyterServer for each set of connection parameters,
 * creates it on first request and disposes it along with the service.
 */
package com.intellij.jupyter.core.jupyter.connections.server

import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.util.Disposer
import java.util.concurrent.ConcurrentHashMap

/** The Jupyter servers the IDE talks to, one for each set of connection parameters. */
@Service(Service.Level.APP)
class JupyterServers : Disposable {
  private val servers = ConcurrentHashMap<JupyterConnectionParameters, JupyterServer>()

  /**
   * Concurrent callers with equal parameters get the same server, because it is made only once
   * inside computeIfAbsent.
   */
  fun getServer(connectionParameters: JupyterConnectionParameters): JupyterServer =
    servers.computeIfAbsent(connectionParameters) { JupyterServer(it).also { server -> Disposer.register(this, server) } }

  override fun dispose() {}

  companion object {
    fun getInstance(): JupyterServers = service()
  }
}
