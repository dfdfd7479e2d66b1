package com.intellij.jupyter.core.jupyter.connections.http

import com.intellij.jupyter.core.jupyter.connections.execution.JupyterKernelCommunicationClient
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.openapi.Disposable
import java.io.InputStream
import java.net.URI

/** An HTTP session with a Jupyter server: base address, headers, cookies and the kernel WebSocket. */
interface HttpSession : Disposable {
  var baseURI: URI
  val xsrfToken: String?

  fun setBaseHeaders(headers: List<Pair<String, String>>)

  /** Executes the request; the answer carries the final URI after redirects. */
  suspend fun executeAsync(request: Request): Pair<URI, Response<InputStream>>

  suspend fun createWebSocketClient(
    request: Request,
    onMessage: (JupyterMessage) -> Unit,
    onClose: (Int, String, Boolean) -> Unit,
  ): Pair<Request, Response<JupyterKernelCommunicationClient>>

  enum class Method { GET, POST, PUT, PATCH, DELETE }

  data class Request(val method: Method, val uri: URI, val headers: List<Pair<String, String>> = emptyList(), val body: InputStream? = null)

  class Response<T>(val code: Int, val body: T?)
}

open class JupyterRestClientException(message: String?, cause: Throwable? = null) : Exception(message, cause) {
  /** The HTTP status of the server's answer, when there was one. */
  open val code: Int? get() = null
}

/** The server answered with an error status. */
class JupyterRestClientErrorResponseException(override val code: Int, val uri: URI, val responseText: String?) :
  JupyterRestClientException("Jupyter server answered $code for ${getObfuscated(uri)}${responseText?.let { ": ${it.take(500)}" } ?: ""}")

/** The URI with its token query value hidden, for logs and messages. */
fun getObfuscated(uri: URI): String = uri.toString().replace(Regex("(token=)[^&]*"), "$1***")
