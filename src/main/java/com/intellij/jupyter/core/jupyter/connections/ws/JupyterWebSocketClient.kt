/*
 * Wraps a kernel's channels WebSocket as a communication client. create connects, suspends until
 * the handshake reports a status and hands back a client only for status 101. Messages are
 * serialized with the protocol schema before sending, and close reasons reach the caller with null
 * turned into an empty string.
 */
package com.intellij.jupyter.core.jupyter.connections.ws

import com.intellij.jupyter.core.jupyter.connections.execution.JupyterKernelCommunicationClient
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterProtocolSchemaFactory
import com.intellij.jupyter.core.jupyter.connections.http.HttpSession
import kotlinx.coroutines.suspendCancellableCoroutine

class JupyterWebSocketClientClosedException(message: String?, cause: Throwable? = null) : Exception(message, cause)

/** The kernel channels WebSocket of one kernel. */
class JupyterWebSocketClient private constructor(private val delegate: DelegateWebSocketClient) : JupyterKernelCommunicationClient {
  private val schema = JupyterProtocolSchemaFactory.createSchema()

  override fun send(message: JupyterMessage) {
    // A closed socket throws here, naming its URI, before anything is serialized.
    if (!delegate.isOpen) throw JupyterWebSocketClientClosedException("WebSocket to ${delegate.uri} is closed")
    delegate.send(schema.serialize(message))
  }

  override fun close() {
    delegate.close()
  }

  override fun toString(): String = delegate.toString()

  companion object {
    /** Connects and answers the handshake status: 101 with a client, or the refusing status without one. */
    suspend fun create(request: HttpSession.Request,
                       useSystemProxy: Boolean,
                       onClose: (Int, String, Boolean) -> Unit,
                       onMessage: (JupyterMessage) -> Unit): HttpSession.Response<JupyterKernelCommunicationClient> {
      val delegate = DelegateWebSocketClient(request.uri, request.headers.toMap(), useSystemProxy, onMessage) { code, reason, remote ->
        onClose(code, reason.orEmpty(), remote)
      }
      val status = suspendCancellableCoroutine { continuation ->
        continuation.invokeOnCancellation { delegate.close() }
        delegate.connect(continuation)
      }
      // Any other status, e.g. 404 for a kernel the server does not know, gives a response with no
      // body.
      return HttpSession.Response(status, if (status == 101) JupyterWebSocketClient(delegate) else null)
    }
  }
}
