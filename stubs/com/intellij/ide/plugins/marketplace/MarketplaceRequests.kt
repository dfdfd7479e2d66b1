// Stand-in for the IDE's marketplace client: downloads a plug-in's archive from the marketplace at the system property
// `idea.plugins.host` (default http://localhost:8735, the stand-in server of stubs/marketplace).
package com.intellij.ide.plugins.marketplace

import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.progress.ProgressIndicator
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import java.nio.file.Files
import java.nio.file.Path

class MarketplaceRequests private constructor() {
  /** The plug-in's archive in a temporary file; null when the marketplace has no such plug-in. */
  fun download(pluginId: PluginId, indicator: ProgressIndicator): Path? {
    val host = System.getProperty("idea.plugins.host", "http://localhost:8735").trimEnd('/')
    val connection = URI("$host/plugin/download?pluginId=${URLEncoder.encode(pluginId.idString, Charsets.UTF_8)}").toURL()
      .openConnection() as HttpURLConnection
    try {
      when (connection.responseCode) {
        HttpURLConnection.HTTP_NOT_FOUND -> return null
        HttpURLConnection.HTTP_OK -> {}
        else -> throw IOException("Marketplace answered ${connection.responseCode} ${connection.responseMessage}")
      }
      val total = connection.contentLengthLong
      val file = Files.createTempFile("plugin", ".zip")
      connection.inputStream.use { input ->
        Files.newOutputStream(file).use { output ->
          val buffer = ByteArray(8192)
          var done = 0L
          while (true) {
            indicator.checkCanceled()
            val n = input.read(buffer)
            if (n < 0) break
            output.write(buffer, 0, n)
            done += n
            if (total > 0) indicator.fraction = done.toDouble() / total
          }
        }
      }
      return file
    }
    finally {
      connection.disconnect()
    }
  }

  companion object {
    private val instance = MarketplaceRequests()
    @JvmStatic fun getInstance(): MarketplaceRequests = instance
  }
}
