package com.intellij.jupyter.py.connections.configured

import com.intellij.jupyter.core.jupyter.connections.server.JupyterServer
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterConfiguredServerConfig
import com.intellij.openapi.util.Disposer
import kotlinx.coroutines.runBlocking
import java.net.URI

object JupyterConfiguredUtil {
  /**
   * Asks the server at the config's URL for its kernels, which fails when it cannot be reached or refuses the
   * token. A token given in the URL moves into the config's token.
   */
  fun verifyAndGetConfig(config: JupyterConfiguredServerConfig): JupyterConfiguredServerConfig {
    val parameters = config.toConnectionParameters()
    // A token taken out of the URL replaces the config's token; when there is none the token is
    // empty.
    val verified = config.copy(uri = parameters.uri, token = parameters.token.orEmpty())
    val server = JupyterServer(verified.toConnectionParameters())
    try {
      // Blocks the caller until the server answers; a failure propagates to the caller.
      runBlocking { server.client.getKernelSpecs() }
    }
    finally {
      // The server is disposed whether or not the request succeeded.
      Disposer.dispose(server)
    }
    return verified
  }

  /** The typed URL, trimmed, with http:// added when it has no scheme. */
  fun sanitizeUrlForVerifying(url: String): URI {
    val trimmed = url.trim()
    return URI(if (trimmed.contains("://")) trimmed else "http://$trimmed")
  }

  /** [baseName], or the first of "[baseName] 2", "[baseName] 3", ... that is not among [existing]. */
  fun generateUniqueName(baseName: String, existing: Collection<String>): String =
    generateSequence(1) { it + 1 }.map { if (it == 1) baseName else "$baseName $it" }.first { it !in existing }
}
