package com.intellij.jupyter.core.jupyter.connections

import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterServerConfig
import java.net.URI

/** Where a Jupyter server is and how to authenticate: its base URI, token and the config it came from. */
data class JupyterConnectionParameters(
  val uri: URI,
  val token: String?,
  val config: JupyterServerConfig?,
  val useSystemProxy: Boolean = false,
) {
  /** The server's address with its token, as a browser opens it. */
  val httpParams: HttpParams get() = HttpParams(uri, token)

  class HttpParams(val uri: URI, val token: String?) {
    // With no token the URL is the bare URI; otherwise "?token=" and the token are appended to it.
    fun toUrl(): String = uri.toString() + token?.let { "?token=$it" }.orEmpty()
  }

  override fun toString(): String = "JupyterConnectionParameters(${com.intellij.jupyter.core.jupyter.connections.http.getObfuscated(uri)})"

  companion object {
    /** Reads a server URL as Jupyter prints it, with the token as a query value. */
    fun fromUrl(url: String, config: JupyterServerConfig?, useSystemProxy: Boolean = false): JupyterConnectionParameters {
      val uri = URI(url.trim())
      // The first token= value of the raw query, still percent-encoded. No query or no such value
      // gives null.
      val token = uri.rawQuery?.split('&')?.firstOrNull { it.startsWith("token=") }?.substringAfter('=')
      // Adds a trailing slash, then cuts a final lab/ or tree/, so "/user/lab" becomes "/user/".
      val path = uri.path.orEmpty().let { if (it.endsWith("/")) it else "$it/" }.removeSuffix("lab/").removeSuffix("tree/")
      // The query and fragment are dropped, so the token is kept only in token.
      return JupyterConnectionParameters(URI(uri.scheme, uri.authority, path, null, null), token, config, useSystemProxy)
    }
  }
}
