/*
 * Wraps one java.net.http client, which prefers HTTP/2, uses the default proxy selector, a
 * one-minute connect timeout and the IDE's process I/O executor, behind suspending GET and POST
 * calls. Each call builds its request through configureRequest, which adds the constructor's
 * headers and timeout, and then sends it on the IO dispatcher.
 */
package com.intellij.packageChecker.model

import com.intellij.execution.process.ProcessIOExecutorService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.ProxySelector
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

class HttpClientApi(private val headerParams: Map<String, String>? = null,
                    private val requestTimeout: Duration? = Duration.ofMinutes(5)) {
  private val connectionDuration: Duration = Duration.ofMinutes(1)

  private val client: HttpClient = HttpClient.newBuilder()
    .version(HttpClient.Version.HTTP_2)
    .proxy(ProxySelector.getDefault())
    .connectTimeout(connectionDuration)
    .executor(ProcessIOExecutorService.INSTANCE)
    .build()

  /**
   * Starts a new builder for each call and leaves the HTTP method to the caller.
   */
  private fun configureRequest(uri: String): HttpRequest.Builder {
    val builder: HttpRequest.Builder = HttpRequest.newBuilder(URI.create(uri))
    headerParams?.forEach { builder.header(it.key, it.value) }
    builder.timeout(requestTimeout)
    return builder
  }

  suspend fun <T> post(uri: String, bodyPublisher: HttpRequest.BodyPublisher,
                       responseBodyHandler: HttpResponse.BodyHandler<T>): HttpResponse<T> {
    val request: HttpRequest = configureRequest(uri).POST(bodyPublisher).build()
    // send blocks until the body handler finishes, so it runs on Dispatchers.IO. A non-2xx status
    // comes back as an ordinary response, not an exception.
    return withContext(Dispatchers.IO) {
      client.send(request, responseBodyHandler)
    }
  }

  suspend fun <T> get(uri: String, responseBodyHandler: HttpResponse.BodyHandler<T>): HttpResponse<T> {
    val request: HttpRequest =
      configureRequest(uri)
        .GET()
        .build()

    return withContext(Dispatchers.IO) {
      client.send(request, responseBodyHandler)
    }
  }
}
