/*
 * Sends HTTP requests to a Jupyter server and opens web-socket clients for it, with one cookie
 * store shared between the two. The lazily built Apache client is wrapped by a fluent Executor
 * bound to that store, so cookies the server sets are kept for later requests. The _xsrf cookie is
 * also echoed back as a header. Web sockets get the same base headers, cookies and token, added by
 * hand. Disposing the session through Disposer closes the client.
 */
package com.intellij.jupyter.core.jupyter.connections.http

import com.intellij.jupyter.core.jupyter.connections.execution.JupyterKernelCommunicationClient
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.connections.ws.JupyterWebSocketClient
import com.intellij.openapi.progress.checkCanceled
import com.intellij.openapi.util.Disposer
import com.intellij.util.net.IdeHttpClientHelpers
import java.io.InputStream
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.apache.http.HttpRequest
import org.apache.http.HttpResponse
import org.apache.http.client.config.CookieSpecs
import org.apache.http.client.config.RequestConfig
import org.apache.http.client.fluent.Executor
import org.apache.http.client.fluent.Request
import org.apache.http.client.methods.HttpUriRequest
import org.apache.http.impl.client.BasicCookieStore
import org.apache.http.impl.client.BasicCredentialsProvider
import org.apache.http.impl.client.CloseableHttpClient
import org.apache.http.impl.client.HttpClientBuilder
import org.apache.http.impl.client.HttpClients
import org.apache.http.impl.client.LaxRedirectStrategy
import org.apache.http.protocol.HttpContext

/**
 * Represents a default implementation of the Jupyter session required to
 * establish a connection with a server and perform all communication with it.
 */
class DefaultHttpSession(
  override var baseURI: URI,
  val useSystemProxy: Boolean
) : HttpSession
{
    // Read by the fluent executor and by web-socket creation. The XSRF token is looked up in it on
    // every access.
    private val cookieStore = BasicCookieStore()
    // These headers go first on every HTTP request and web socket, ahead of the per-request
    // headers. setBaseHeaders replaces the whole list.
    private var defaultHeaders = emptyList<Pair<String, String>>()

    // Null until the server has set an _xsrf cookie. It is recomputed on each read, so it follows
    // cookie updates.
    override val xsrfToken: String?
        get() = cookieStore.cookies.find { it.name == XSRF_COOKIE_NAME }?.value

    /**
     * Sets the base headers that will be used in all requests.
     */
    override fun setBaseHeaders(headers: List<Pair<String, String>>) {
        defaultHeaders = headers
    }

    override suspend fun executeAsync(request: HttpSession.Request): Pair<URI, HttpSession.Response<InputStream>> {
        // Stops with a cancellation before anything is built if the caller was already cancelled.
        checkCanceled()
        val fluentRequest = when (request.method) {
            HttpSession.Method.PATCH -> Request.Patch(request.uri)
            HttpSession.Method.DELETE -> Request.Delete(request.uri)
            HttpSession.Method.GET -> Request.Get(request.uri)
            HttpSession.Method.POST -> Request.Post(request.uri)
            HttpSession.Method.PUT -> Request.Put(request.uri)
        }

        // Headers are added in order: base headers, then request headers, then the XSRF token.
        // addHeader appends, so a name present in both lists is sent twice rather than overridden.
        for ((key, value) in defaultHeaders) {
            fluentRequest.addHeader(key, value)
        }

        for ((key, value) in request.headers) {
            fluentRequest.addHeader(key, value)
        }

        xsrfToken?.let { fluentRequest.addHeader(XSRF_HEADER_NAME, it) }
        request.body?.let { fluentRequest.bodyStream(it) }

        // the request itself is executed on the IO dispatcher
        return withContext(Dispatchers.IO, DefaultHttpSessionExecuteAsyncClosure3(request, this, fluentRequest))
    }

    override suspend fun createWebSocketClient(
        request: HttpSession.Request,
        onMessage: (JupyterMessage) -> Unit,
        onClose: (Int, String, Boolean) -> Unit
    ): Pair<HttpSession.Request, HttpSession.Response<JupyterKernelCommunicationClient>> {

        // Cookies are not handled by the executor here, so they are joined into one Cookie header.
        // For example, cookies a=1 and _xsrf=t give "a=1; _xsrf=t". With no cookies the header is
        // still sent, with an empty value.
        val requestHeaders = defaultHeaders + request.headers
        val headers = requestHeaders + listOfNotNull(
            xsrfToken?.let { XSRF_HEADER_NAME to it },
            "Cookie" to cookieStore.cookies.joinToString(separator = "; ", transform = { "${it.name}=${it.value}" }),
            "origin" to baseURI.toString()
        )

        val requestWithHeaders = request.copy(headers = headers)
        val response = JupyterWebSocketClient.create(requestWithHeaders, useSystemProxy, onClose, onMessage)

        // The request is returned without the added headers.
        return Pair(request, response)
    }

    /** Context of the last redirect followed by the http client on the current thread. */
    internal var lastRedirectContext = ThreadLocal.withInitial<HttpContext?> { null }

    override fun dispose() {}

    // Built on first use, which also registers closing it with this session's disposal.
    private val httpClient: CloseableHttpClient by lazy { createHttpClient() }

    private fun createHttpClient(): CloseableHttpClient {
        val clientBuilder = HttpClients.custom()
        JupyterSSLWrapper.getInstance().wrapApacheHttpBuilder(clientBuilder)
        clientBuilder.setDefaultRequestConfig(createDefaultRequestConfig())
        initProxyIfRequired(clientBuilder)
        // LaxRedirectStrategy also follows redirects of POST and DELETE requests. The override
        // only records the context before delegating.
        clientBuilder.setRedirectStrategy(object : LaxRedirectStrategy() {
            override fun getRedirect(request: HttpRequest, response: HttpResponse, context: HttpContext): HttpUriRequest {
                lastRedirectContext.set(context)
                return super.getRedirect(request, response, context)
            }
        })
        val client = clientBuilder.build()
        Disposer.register(this) {
            client.close()
        }
        return client
    }

    internal val httpRequestsExecutor: Executor by lazy { createExecutor() }

    private fun createExecutor(): Executor {
        // use(cookieStore) makes each request sent through this executor read and write the
        // session's cookies.
        return Executor.newInstance(httpClient).use(cookieStore)
    }

    private fun createDefaultRequestConfig(): RequestConfig {
        val requestConfig = RequestConfig.custom()

        if (useSystemProxy) {
            // The proxy is chosen once, for the base URI, when the client is first built.
            IdeHttpClientHelpers.ApacheHttpClient4.setProxyForUrlIfEnabled(requestConfig, baseURI.toString())
        }

        // The same timeout applies to connecting, to waiting for data on the socket and to leasing
        // a pooled connection.
        return requestConfig
          .setCookieSpec(CookieSpecs.STANDARD)
          .setRedirectsEnabled(true)
          .setConnectTimeout(CONNECTION_TIMEOUT)
          .setSocketTimeout(CONNECTION_TIMEOUT)
          .setConnectionRequestTimeout(CONNECTION_TIMEOUT)
          .build()
    }

    private fun initProxyIfRequired(clientBuilder: HttpClientBuilder): HttpClientBuilder {
        if (!useSystemProxy) return clientBuilder

        // If the IDE proxy settings hold credentials, they become the client's default
        // credentials.
        val credentials = BasicCredentialsProvider()
        IdeHttpClientHelpers.ApacheHttpClient4.setProxyCredentialsIfEnabled(credentials)
        clientBuilder.setDefaultCredentialsProvider(credentials)
        clientBuilder.setDnsResolver(null)
        return clientBuilder
    }

    companion object {
        private const val XSRF_COOKIE_NAME = "_xsrf"
        private const val XSRF_HEADER_NAME = "X-XSRFToken"
        /**
         * Milliseconds, the unit RequestConfig uses, so each timeout is 10 seconds.
         */
        private const val CONNECTION_TIMEOUT = 10000
    }
}
