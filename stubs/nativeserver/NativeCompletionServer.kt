// Stand-in for the native completion server that runs the local full line models: on loopback, it continues the code before the caret with the continuation model of the LLM service stand-in.
package nativeserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import llmserver.ContinuationModel

/** POST /v1/complete with `{language, model, prefix, suffix?, multiline}` answers `{"completions": [...]}`. */
class NativeCompletionServer private constructor(private val server: HttpServer) {
  val address: String get() = "${server.address.hostString}:${server.address.port}"

  fun stop() = server.stop(0)

  private fun handle(exchange: HttpExchange) = exchange.use {
    if (exchange.requestMethod != "POST") return exchange.sendResponseHeaders(405, -1)
    val request = runCatching { Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject }.getOrNull()
    val prefix = request?.get("prefix")?.jsonPrimitive?.content ?: return exchange.sendResponseHeaders(400, -1)
    val suffix = request["suffix"]?.jsonPrimitive?.content.orEmpty()
    val multiline = request["multiline"]?.jsonPrimitive?.booleanOrNull ?: false
    val completion = ContinuationModel.complete(prefix, suffix, emptyList(), multiline, emptyList())
    val body = buildJsonObject {
      put("completions", JsonArray(listOf(completion).filter { it.isNotEmpty() }.map { JsonPrimitive(it) }))
    }.toString().encodeToByteArray()
    exchange.responseHeaders.add("Content-Type", "application/json")
    exchange.sendResponseHeaders(200, body.size.toLong())
    exchange.responseBody.write(body)
  }

  companion object {
    fun start(port: Int): NativeCompletionServer {
      val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
      return NativeCompletionServer(http).also { http.createContext("/v1/complete", it::handle); http.start() }
    }
  }
}

/** Starts the server on the port given (0: any free one) and prints its address. */
fun main(args: Array<String>) {
  val server = NativeCompletionServer.start(args.firstOrNull()?.toInt() ?: 0)
  println("Native completion server at ${server.address}")
}
