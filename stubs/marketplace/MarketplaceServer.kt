// Stand-in for the plug-in marketplace server: serves plug-in archives on loopback from a folder of plug-in folders.
package marketplace

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Serves `GET /plugin/download?pluginId=ID`: the folder `ID` of [pluginsDir] (holding META-INF/plugin.xml) as a zip archive
 * with that folder at its root, or 404 when there is no such folder; and `GET /promo/ai-onboarding`: the onboarding
 * promo's remote switch, `true` unless [promoEnabled] is false.
 */
class MarketplaceServer(private val pluginsDir: File, port: Int = 0, private val promoEnabled: Boolean = true) {
  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

  val port: Int get() = server.address.port
  val url: String get() = "http://localhost:$port"

  init {
    server.createContext("/plugin/download") { exchange -> download(exchange) }
    server.createContext("/promo/ai-onboarding") { exchange -> send(exchange, 200, promoEnabled.toString().toByteArray()) }
  }

  fun start(): MarketplaceServer = apply { server.start() }
  fun stop() = server.stop(0)

  private fun download(exchange: HttpExchange) {
    val id = exchange.requestURI.rawQuery.orEmpty().split('&').map { it.split('=', limit = 2) }
      .firstOrNull { it[0] == "pluginId" }?.getOrNull(1)?.let { URLDecoder.decode(it, Charsets.UTF_8) }
    val folder = id?.let { File(pluginsDir, it) }?.takeIf { it.parentFile == pluginsDir && File(it, "META-INF/plugin.xml").isFile }
    if (folder == null) {
      send(exchange, 404, "No plugin $id".toByteArray())
      return
    }
    val bytes = ByteArrayOutputStream()
    ZipOutputStream(bytes).use { zip ->
      folder.walkTopDown().filter { it.isFile }.forEach { file ->
        zip.putNextEntry(ZipEntry("${folder.name}/${file.relativeTo(folder).invariantSeparatorsPath}"))
        file.inputStream().use { it.copyTo(zip) }
        zip.closeEntry()
      }
    }
    send(exchange, 200, bytes.toByteArray())
  }

  private fun send(exchange: HttpExchange, code: Int, body: ByteArray) {
    exchange.sendResponseHeaders(code, body.size.toLong())
    exchange.responseBody.use { it.write(body) }
  }
}

/** Starts the marketplace: arguments PLUGINS_DIR [PORT]. */
fun main(args: Array<String>) {
  val server = MarketplaceServer(File(args.getOrElse(0) { "stubs/marketplace/plugins" }), args.getOrNull(1)?.toInt() ?: 8735).start()
  println("Marketplace stand-in on ${server.url}")
}
