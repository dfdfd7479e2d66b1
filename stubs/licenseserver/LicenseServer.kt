// Stand-in for the licence server: refuses every request on loopback.
package licenseserver

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

/** Answers every request with 403 and the reason; no licence is ever given. */
class LicenseServer(port: Int = 0) {
  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

  val url: String get() = "http://localhost:${server.address.port}"

  init {
    server.createContext("/") { exchange ->
      val body = "Licence request refused".toByteArray()
      exchange.sendResponseHeaders(403, body.size.toLong())
      exchange.responseBody.use { it.write(body) }
    }
  }

  fun start(): LicenseServer = apply { server.start() }
  fun stop() = server.stop(0)
}

/** Starts the licence server: argument [PORT]. */
fun main(args: Array<String>) {
  println("Licence server stand-in on ${LicenseServer(args.getOrNull(0)?.toInt() ?: 8736).start().url}")
}
