/*
 * Wraps a Java-WebSocket client so that a coroutine can await the handshake and each incoming
 * frame reaches a Jupyter message handler. connect stores a continuation, sets an SSL socket
 * factory for wss and applies system proxy settings, then starts connecting. onOpen, onClose and
 * onError share that continuation, and whichever fires first takes it and resumes it once. Text
 * and binary frames are both parsed into a JupyterMessage and handed to onMessage.
 */
package com.intellij.jupyter.core.jupyter.connections.ws

import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterExecutionException
import com.intellij.jupyter.core.jupyter.connections.execution.message.BytesWebSocketMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessageBase
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterProtocolSchemaFactory
import com.intellij.jupyter.core.jupyter.connections.execution.message.StringWebSocketMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.WebSocketMessage
import com.intellij.jupyter.core.jupyter.connections.http.JupyterSSLWrapper
import com.intellij.jupyter.core.jupyter.connections.http.getObfuscated
import com.intellij.jupyter.core.jupyter.connections.http.proxy.JupyterSystemProxy
import com.intellij.openapi.util.NlsSafe
import kotlinx.coroutines.CancellableContinuation
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import org.jetbrains.annotations.Nls
import java.net.URI
import java.nio.ByteBuffer
import java.util.Base64
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class DelegateWebSocketClient(
    uri: URI,
    headers: Map<String, String>,
    val useSystemProxy: Boolean,
    private val onMessage: (JupyterMessage) -> Unit,
    private val onCloseCallback: (Int, String?, Boolean) -> Unit
) : WebSocketClient(uri, headers) {
  /**
   * Holds the pending connect waiter; it is cleared with getAndSet(null) so that at most one of
   * open, close or error resumes it.
   */
  private val continuation: AtomicReference<CancellableContinuation<Int>?> = AtomicReference(null)

  /**
   * The continuation is stored before connect starts, because the callbacks can fire as soon as
   * the connection attempt begins.
   */
  fun connect(continuation: CancellableContinuation<Int>) {
    this.continuation.set(continuation)
    if (uri.scheme == "wss") {
      val sslSocketFactory = JupyterSSLWrapper.getInstance().sslSocketFactory(uri.host)
      setSocketFactory(sslSocketFactory)
    }
    initProxy()
    connect()
  }

  override fun onOpen(handshakedata: ServerHandshake?) {
    // 101 is the HTTP Switching Protocols status of a successful WebSocket handshake.
    continuation.getAndSet(null)?.resume(101)
  }

  override fun onClose(code: Int, reason: String?, remote: Boolean) {
    onCloseCallback(code, reason, remote)
    // A rejected handshake becomes its HTTP status: a reason of "Invalid status code received: 403
    // Status line: HTTP/1.1 403" resumes with 403, and any other reason resumes with an exception.
    continuation.getAndSet(null)?.resumeWith(runCatching {
      val regex = """Invalid status code received: (\d+) Status line: .*""".toRegex()
      val matchResult = regex.matchEntire(reason.orEmpty())

      if (matchResult != null) {
        val (statusCode) = matchResult.destructured
        statusCode.toInt()
      }
      else {
        // If no match, throw an exception with a descriptive message
        throw JupyterExecutionException(message = buildOnCloseMessage(code, reason, remote))
      }
    })
  }

  override fun onMessage(message: String) {
    processMessage(StringWebSocketMessage(message))
  }

  override fun onError(exception: Exception) {
    continuation.getAndSet(null)?.resumeWithException(JupyterWebSocketClientClosedException(exception.message, exception))
  }

  override fun onMessage(message: ByteBuffer) {
    processMessage(BytesWebSocketMessage(message))
  }

  override fun toString(): String {
    return "${JupyterWebSocketClient::class.java.simpleName}$${javaClass.simpleName}(uri=${getObfuscated(uri)})@${System.identityHashCode(this)}"
  }

  private fun processMessage(content: WebSocketMessage) {
    val schema = JupyterProtocolSchemaFactory.createSchema()
    val message = JupyterMessageBase.parse(content, schema)
    onMessage(message)
  }

  private fun initProxy() {
    if (!useSystemProxy) return
    val settings = JupyterSystemProxy.getIdeaProxySettings(uri) ?: return
    setProxy(settings.toJavaProxy())
    setDnsResolver(null)

    val credentials = settings.credentials ?: return
    val username = credentials.userName
    // The proxy authorization header is added only when there is both a non-blank user name and a
    // password; otherwise the proxy is used without credentials.
    if (username.isNullOrBlank()) return
    val password = credentials.passwordAsString
    if (password == null) return

    // Basic scheme: the user name and password are joined by a colon, encoded as UTF-8, then
    // Base64.
    val encodedAuth = Base64.getEncoder().encodeToString("$username:$password".toByteArray())
    addHeader("Proxy-Authorization", "Basic $encodedAuth")
  }

  @Nls
  private fun buildOnCloseMessage(code: Int, @NlsSafe reason: String?, remote: Boolean): String {
    // A non-empty reason is used as it stands; otherwise a localized message names which side
    // closed the connection and gives the code.
    return if (!reason.isNullOrEmpty()) {
      reason
    }
    else {
      if (remote) {
        JupyterBundle.message("jupyter.remote.side.closed.connection.with.code", code.toString())
      }
      else {
        JupyterBundle.message("jupyter.local.side.closed.connection.with.code", code.toString())
      }
    }
  }
}
