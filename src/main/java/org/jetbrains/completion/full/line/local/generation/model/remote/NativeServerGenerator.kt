package org.jetbrains.completion.full.line.local.generation.model.remote

import java.io.IOException
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import org.jetbrains.completion.full.line.FullLineCompletionGenerator

/**
 * The generator of a local model that runs in the native completion server: it sends the model's requests to the
 * server and tells its [callback] the address it talks to and the state of its channel. No server process is started
 * here, so no process events are told. It dies when a request cannot reach the server or when it is shut down.
 */
class NativeServerGenerator(private val callback: NativeServerDiagnosticCallback) : FullLineCompletionGenerator {
  /**
   * Volatile, because callers read it while a send on another thread may clear it.
   */
  @Volatile
  override var isAlive: Boolean = true
    private set

  /**
   * The last values reported; the callback is called only when one of them changes.
   */
  private var address: String? = null
  private var channelState: String? = null

  fun send(request: HttpRequest): HttpResponse<String> {
    val uri = request.uri()
    // Reported only when host and port differ from those of the last request.
    if (uri.authority != address) callback.connectionAddress(uri.host, uri.port).also { address = uri.authority }
    return try {
      // A new HttpClient for every request; any answer, whatever its status, counts as READY.
      HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).also { channelStateChanged("READY") }
    }
    catch (e: IOException) {
      // One failed send ends the generator for good; nothing sets isAlive back to true.
      isAlive = false
      channelStateChanged("TRANSIENT_FAILURE")
      throw e
    }
  }

  override fun shutdown() {
    isAlive = false
    channelStateChanged("SHUTDOWN")
  }

  private fun channelStateChanged(state: String) {
    if (state != channelState) callback.grpcChannelStateChanged(state).also { channelState = state }
  }
}
