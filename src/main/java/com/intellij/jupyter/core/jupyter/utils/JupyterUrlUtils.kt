package com.intellij.jupyter.core.jupyter.utils

import java.net.URI
import java.net.URISyntaxException

object JupyterUrlUtils {
  /** Why [url] cannot address a Jupyter server (not an http or https URL with a host), or null when it can. */
  fun validateUrl(url: String): Exception? {
    val uri = try {
      // Trimmed first, so surrounding spaces do not make the URL invalid.
      URI(url.trim())
    }
    catch (e: URISyntaxException) {
      return e
    }
    return when {
      uri.scheme?.lowercase() !in setOf("http", "https") -> IllegalArgumentException("The URL must start with http:// or https://")
      uri.host.isNullOrEmpty() -> IllegalArgumentException("The URL has no host")
      else -> null
    }
  }
}
