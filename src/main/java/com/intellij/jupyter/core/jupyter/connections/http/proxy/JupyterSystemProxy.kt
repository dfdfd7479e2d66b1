/*
 * Looks up the proxy that the JVM's default proxy selector gives for a Jupyter address and wraps
 * it without credentials.
 */
package com.intellij.jupyter.core.jupyter.connections.http.proxy

import java.net.Proxy
import java.net.ProxySelector
import java.net.URI

class JupyterProxyCredentials(val userName: String?, val passwordAsString: String?)

class JupyterProxySettings(private val proxy: Proxy, val credentials: JupyterProxyCredentials?) {
  fun toJavaProxy(): Proxy = proxy
}

/** The system proxy for a Jupyter address, from the JVM's proxy selector. */
object JupyterSystemProxy {
  fun getIdeaProxySettings(uri: URI): JupyterProxySettings? {
    val httpUri = URI(if (uri.scheme == "wss") "https" else "http", uri.authority, uri.path, null, null)
    val proxy = ProxySelector.getDefault()?.select(httpUri)?.firstOrNull { it.type() != Proxy.Type.DIRECT } ?: return null
    return JupyterProxySettings(proxy, null)
  }
}
