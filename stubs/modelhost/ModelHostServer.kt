// Stand-in for the host of local full line models: on loopback, it answers each model's description, model archive and native server archive, made from the request.
package modelhost

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * `GET /models/LANGUAGE/VERSION/model.xml`: the model of that language and version, run by native server 1.0;
 * `GET /models/LANGUAGE/VERSION/local-model-TAG-VERSION.jar` (TAG: LANGUAGE-VERSION in lower case): the model's files in the folder `LANGUAGE-VERSION-files`;
 * `GET /servers/VERSION/ARCHIVE`: the server's files. Anything else is 404.
 */
class ModelHostServer private constructor(private val server: HttpServer) {
  val url: String get() = "http://${server.address.hostString}:${server.address.port}"

  fun stop() = server.stop(0)

  private fun handle(exchange: HttpExchange) = exchange.use {
    val parts = exchange.requestURI.rawPath.split('/').drop(1).map { URLDecoder.decode(it, Charsets.UTF_8) }
    val body: ByteArray? = when {
      parts.size == 4 && parts[0] == "models" && parts[3] == "model.xml" -> modelXml(parts[1], parts[2]).encodeToByteArray()
      parts.size == 4 && parts[0] == "models" && parts[3] == "local-model-${"${parts[1]}-${parts[2]}".lowercase()}-${parts[2]}.jar" ->
        zip("${parts[1]}-${parts[2]}-files/model.bin" to "weights of the ${parts[1]} model ${parts[2]}",
            "${parts[1]}-${parts[2]}-files/config.json" to """{"language": "${parts[1]}", "version": "${parts[2]}"}""")
      parts.size == 3 && parts[0] == "servers" && parts[2] == "native-server-${parts[1]}.zip" ->
        zip("bin/server" to "native completion server ${parts[1]}")
      else -> null
    }
    if (body == null) return exchange.sendResponseHeaders(404, -1)
    exchange.sendResponseHeaders(200, body.size.toLong())
    exchange.responseBody.write(body)
  }

  private fun modelXml(language: String, version: String): String = """
    |<ModelSchema>
    |  <option name="version" value="$version"/>
    |  <option name="languageIds"><list><option value="$language"/></list></option>
    |  <option name="native"><NativeServerSchema>
    |    <option name="version" value="$SERVER_VERSION"/>
    |    <option name="archive" value="native-server-$SERVER_VERSION.zip"/>
    |  </NativeServerSchema></option>
    |</ModelSchema>
    |""".trimMargin()

  private fun zip(vararg files: Pair<String, String>): ByteArray = ByteArrayOutputStream().also { bytes ->
    ZipOutputStream(bytes).use { zip -> files.forEach { (name, text) -> zip.putNextEntry(ZipEntry(name)); zip.write(text.encodeToByteArray()) } }
  }.toByteArray()

  companion object {
    const val SERVER_VERSION: String = "1.0"

    fun start(port: Int): ModelHostServer {
      val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
      return ModelHostServer(http).also { http.createContext("/", it::handle); http.start() }
    }
  }
}

/** Starts the host on the port given (0: any free one) and prints its URL. */
fun main(args: Array<String>) {
  println("Model host at ${ModelHostServer.start(args.firstOrNull()?.toInt() ?: 8742).url}")
}
