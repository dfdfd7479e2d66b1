package com.intellij.jupyter.core.jupyter.connections.server

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterKernelCommunicationClient
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSessionId
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterRuntimeService
import com.intellij.jupyter.core.jupyter.connections.http.DefaultHttpSession
import com.intellij.jupyter.core.jupyter.connections.http.HttpSession
import com.intellij.jupyter.core.jupyter.connections.client.status.JupyterConnectionStatus
import com.intellij.jupyter.core.jupyter.connections.http.JupyterRestClientErrorResponseException
import com.intellij.jupyter.core.jupyter.connections.http.JupyterRestClientException
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterConfiguredServerConfig
import com.intellij.jupyter.core.jupyter.nbformat.JupyterKernelSpec
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.net.URI
import java.net.URLEncoder

/** A Jupyter server that the IDE talks to. */
class JupyterServer(val connectionParameters: JupyterConnectionParameters) : Disposable {
  /**
   * Every request of this server goes through this one session. A token becomes an "Authorization:
   * token …" header on each request. The session is disposed together with the server.
   */
  private val httpSession: HttpSession = DefaultHttpSession(connectionParameters.uri, connectionParameters.useSystemProxy).also {
    connectionParameters.token?.let { token -> it.setBaseHeaders(listOf("Authorization" to "token $token")) }
    Disposer.register(this, it)
  }

  /**
   * The client shares the session above, so its calls carry the token header and proxy choice.
   */
  val client: JupyterServerClient = JupyterServerClient(connectionParameters.uri, httpSession)

  /** The kernels the server offers, asked for each time; empty when the server does not answer. */
  val kernels: List<JupyterKernelSpec>
    get() = try {
      // This blocks the calling thread until the server answers. For example,
      // {"kernelspecs":{"python3":{"spec":{"display_name":"Python 3","language":"python"}}}} gives
      // JupyterKernelSpec("python3", "Python 3", "python"). A missing display_name or language
      // gives null.
      runBlocking { client.getKernelSpecs() }.path("kernelspecs").properties().map { (name, node) ->
        val spec = node.path("spec")
        JupyterKernelSpec(name, spec.get("display_name")?.asText(), spec.get("language")?.asText())
      }
    }
    catch (e: Exception) {
      // Any failure, from network, parsing or a cast, gives an empty list instead of an error.
      emptyList()
    }

  override fun dispose() {}
}

/** The server's REST API (kernel specs, sessions, kernels) and the kernel channels WebSocket. */
class JupyterServerClient(private val baseUri: URI, private val httpSession: HttpSession) {
  private fun resolve(path: String): URI = baseUri.resolve(path)

  private suspend fun call(method: HttpSession.Method, path: String, body: JsonNode? = null): JsonNode? {
    // Content-Type is sent only when a body is.
    val headers = if (body != null) listOf("Content-Type" to "application/json") else emptyList()
    val request = HttpSession.Request(method, resolve(path), headers, body?.let { jackson.writeValueAsBytes(it).inputStream() })
    val (_, response) = httpSession.executeAsync(request)
    // An absent or empty body gives null. The ObjectNode casts of callers then throw.
    val text = response.body?.use { it.readBytes() }?.takeIf { it.isNotEmpty() } ?: return null
    return jackson.readTree(text)
  }

  suspend fun getKernelSpecs(): ObjectNode = call(HttpSession.Method.GET, "api/kernelspecs") as ObjectNode

  /** The outcome of the last connection attempt. */
  var connectionStatus: JupyterConnectionStatus = JupyterConnectionStatus.NotStarted
    private set

  /**
   * Asks the server for its status unless it already answered and [force] is false. An error answer is a Failed status;
   * an unreachable server throws.
   */
  suspend fun connect(force: Boolean): JupyterConnectionStatus {
    // A cached Success skips the request. A Failed or NotStarted status is always asked again.
    if (!force && connectionStatus is JupyterConnectionStatus.Success) return connectionStatus
    // Only a REST client exception becomes Failed. Other exceptions propagate and leave the
    // previous status in place.
    connectionStatus = try {
      call(HttpSession.Method.GET, "api/status")
      JupyterConnectionStatus.Success
    }
    catch (e: JupyterRestClientException) {
      JupyterConnectionStatus.Failed(e)
    }
    return connectionStatus
  }

  /** Starts a kernel for a notebook path: the answer holds the session id and its kernel. */
  suspend fun createSession(path: String, name: String, kernelName: String): ObjectNode {
    // Example body:
    // {"path":"nb/a.ipynb","name":"a.ipynb","type":"notebook","kernel":{"name":"python3"}}.
    val body = jackson.createObjectNode().put("path", path).put("name", name).put("type", "notebook")
    body.putObject("kernel").put("name", kernelName)
    return call(HttpSession.Method.POST, "api/sessions", body) as ObjectNode
  }

  /** The contents API's model of a file or folder; its content only with [includeContent]. */
  suspend fun getContents(path: String, includeContent: Boolean): JsonNode? =
    call(HttpSession.Method.GET, "api/contents/${encPath(path)}?content=${if (includeContent) 1 else 0}")

  /** Writes a file or makes a folder through the contents API; [model] as the API takes it (type, format, content). */
  suspend fun saveContents(path: String, model: JsonNode): JsonNode? = call(HttpSession.Method.PUT, "api/contents/${encPath(path)}", model)

  suspend fun deleteContents(path: String) {
    call(HttpSession.Method.DELETE, "api/contents/${encPath(path)}")
  }

  suspend fun renameContents(path: String, newPath: String): JsonNode? =
    call(HttpSession.Method.PATCH, "api/contents/${encPath(path)}", jackson.createObjectNode().put("path", newPath))

  /**
   * Each segment is encoded on its own, so the slashes survive. URLEncoder writes a space as "+",
   * which is turned into %20: "my dir/a b.ipynb" becomes "my%20dir/a%20b.ipynb".
   */
  private fun encPath(path: String): String = path.split('/').joinToString("/") { enc(it).replace("+", "%20") }

  /** A session is deleted only after a restart of its kernel has ended: the server refuses to delete it meanwhile. */
  private val kernelLifecycleCalls = Mutex()

  suspend fun deleteSession(sessionId: JupyterNotebookSessionId) {
    // Held under the same lock as restart, so a delete waits for a running restart to end.
    kernelLifecycleCalls.withLock { call(HttpSession.Method.DELETE, "api/sessions/${enc(sessionId.id)}") }
  }

  suspend fun interrupt(kernelId: String) {
    // Not under the lock, so an interrupt is not held back by a running restart or delete.
    call(HttpSession.Method.POST, "api/kernels/${enc(kernelId)}/interrupt")
  }

  suspend fun restart(kernelId: String) {
    kernelLifecycleCalls.withLock { call(HttpSession.Method.POST, "api/kernels/${enc(kernelId)}/restart") }
  }

  /**
   * Opens the channels of a kernel; blocks until the handshake ends. A kernel the server does not
   * know answers 404.
   */
  fun createWebSocketClientForKernel(
    kernelId: String,
    websocketId: JupyterNotebookSessionId,
    messageHandler: (JupyterMessage) -> Unit,
    errorHandler: (Int, String, Boolean) -> Unit,
  ): JupyterKernelCommunicationClient? = runBlocking {
    // https maps to wss; any other scheme maps to ws.
    val wsScheme = if (baseUri.scheme == "https") "wss" else "ws"
    val http = resolve("api/kernels/${enc(kernelId)}/channels?session_id=${enc(websocketId.id)}")
    val uri = URI(wsScheme, http.rawAuthority, http.rawPath, http.rawQuery, null).let { URI(it.toASCIIString()) }
    val (request, response) = httpSession.createWebSocketClient(HttpSession.Request(HttpSession.Method.GET, uri), messageHandler, errorHandler)
    // Any status other than 101, such as 404 for an unknown kernel, throws. With 101 the body is
    // the client.
    if (response.code != 101) throw JupyterRestClientErrorResponseException(response.code, request.uri, null)
    response.body
  }

  /**
   * Form encoding in UTF-8: a space becomes "+".
   */
  private fun enc(value: String) = URLEncoder.encode(value, Charsets.UTF_8)
}

object JupyterServerUtils {
  /** The server the notebook's session runs on; null while it has none. */
  fun getJupyterServer(project: Project, file: VirtualFile): JupyterServer? =
    JupyterRuntimeService.getInstance(project).getSession(file)?.jupyterServer

  /** Whether the notebook runs on a server the user configured; null while it has no runtime. */
  fun isConfiguredServer(project: Project, file: VirtualFile): Boolean? =
    JupyterRuntimeService.getInstance(project).getRuntime(file)?.connectionSettings?.let { it is JupyterConfiguredServerConfig }
}
