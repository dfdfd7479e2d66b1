/*
 * Gives Jupyter HTTP clients and sockets the JVM's default SSL context, so server certificates are
 * checked against the default trust; all callers share one instance.
 */
package com.intellij.jupyter.core.jupyter.connections.http

import org.apache.http.impl.client.HttpClientBuilder
import javax.net.SocketFactory
import javax.net.ssl.SSLContext

/** TLS for Jupyter connections: the JVM's default trust. */
class JupyterSSLWrapper {
  fun wrapApacheHttpBuilder(builder: HttpClientBuilder): HttpClientBuilder = builder.setSSLContext(SSLContext.getDefault())

  /**
   * Every host gets the same default socket factory; the host argument is ignored.
   */
  @Suppress("UNUSED_PARAMETER")
  fun sslSocketFactory(host: String): SocketFactory = SSLContext.getDefault().socketFactory

  companion object {
    private val instance = JupyterSSLWrapper()
    fun getInstance(): JupyterSSLWrapper = instance
  }
}
