package com.intellij.jupyter.core.jupyter.connections.http

import org.apache.http.client.fluent.Request
import org.apache.http.client.protocol.HttpClientContext
import org.apache.http.util.EntityUtils
import kotlinx.coroutines.CoroutineScope
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.net.URI

/**
 * Runs the request on the session's executor and reads the whole answer; the URI is the last one
 * a redirect led to, or the request's own.
 */
internal class DefaultHttpSessionExecuteAsyncClosure3(
  private val request: HttpSession.Request,
  private val session: DefaultHttpSession,
  private val fluentRequest: Request,
) : suspend (CoroutineScope) -> Pair<URI, HttpSession.Response<InputStream>> {
  override suspend fun invoke(scope: CoroutineScope): Pair<URI, HttpSession.Response<InputStream>> {
    // Cleared first so that a redirect context left by an earlier request is not taken for this
    // one.
    session.lastRedirectContext.set(null)
    val response = session.httpRequestsExecutor.execute(fluentRequest).returnResponse()
    val finalUri = (session.lastRedirectContext.get() as? HttpClientContext)?.redirectLocations?.lastOrNull() ?: request.uri
    val bytes = response.entity?.let { EntityUtils.toByteArray(it) } ?: ByteArray(0)
    val code = response.statusLine.statusCode
    // The body is read before the status check so the error carries the server's text. Errors name
    // the requested URI, not the redirect target.
    if (code >= 400) {
      throw JupyterRestClientErrorResponseException(code, request.uri, String(bytes, Charsets.UTF_8))
    }
    return finalUri to HttpSession.Response(code, ByteArrayInputStream(bytes))
  }
}
