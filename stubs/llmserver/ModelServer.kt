// Stand-in for the vendor's LLM service: a small model on loopback that continues the prefix with what follows the same text elsewhere in the prompt.
package llmserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.net.InetAddress
import java.net.InetSocketAddress

/**
 * The model: the longest tail of the prefix (at least [MIN_MATCH] characters, a word character among them) that
 * occurs elsewhere in the prompt (earlier in the prefix, in the suffix, or in a context file) is continued with the
 * text that follows that occurrence, up to the end of its line, or up to a blank line when several lines are asked for.
 * Nothing found gives an empty completion.
 */
object ContinuationModel {
  private const val MIN_MATCH = 3
  private const val MAX_MATCH = 200
  private const val MAX_LINES = 8

  fun complete(prefix: String, suffix: String, context: List<String>, multiline: Boolean, stop: List<String>): String {
    for (length in minOf(MAX_MATCH, prefix.length) downTo MIN_MATCH) {
      val needle = prefix.takeLast(length)
      if (needle.none { it.isLetterOrDigit() }) continue
      val sources = sequence {
        // Earlier in the file: the continuation may not run into the text being completed.
        val before = prefix.substring(0, minOf(prefix.length - length, prefix.lastIndexOf('\n') + 1))
        var at = before.lastIndexOf(needle)
        while (at >= 0) { yield(before to at + length); at = before.lastIndexOf(needle, at - 1) }
        yieldOccurrences(suffix, needle)
        for (text in context) yieldOccurrences(text, needle)
      }
      for ((text, end) in sources) {
        val continuation = cut(text.substring(end), multiline, stop)
        if (continuation.isNotBlank()) return continuation
      }
    }
    return ""
  }

  private suspend fun SequenceScope<Pair<String, Int>>.yieldOccurrences(text: String, needle: String) {
    var at = text.indexOf(needle)
    while (at >= 0) { yield(text to at + needle.length); at = text.indexOf(needle, at + 1) }
  }

  /** The rest of the line; with several lines, also the lines after it that are indented deeper (a block it opens). */
  private fun cut(text: String, multiline: Boolean, stop: List<String>): String {
    val first = text.substringBefore('\n')
    var result = first
    if (multiline) {
      val rest = text.lines().drop(1)
      val indent = rest.firstOrNull()?.takeWhile { it == ' ' || it == '\t' }?.length ?: 0
      val block = rest.take(MAX_LINES).takeWhile { it.isNotBlank() && it.takeWhile { c -> c == ' ' || c == '\t' }.length >= indent }
      if (first.trimEnd().endsWith(":") || first.trimEnd().endsWith("{")) result = (listOf(first) + block).joinToString("\n")
    }
    for (token in stop) if (token.isNotEmpty() && token in result) result = result.substringBefore(token)
    return result.trimEnd()
  }
}

/** The loopback HTTP server: POST /complete with a JSON request, answered by one JSON string per line. */
class ModelServer private constructor(private val server: HttpServer) {
  val port: Int get() = server.address.port
  val url: String get() = "http://${server.address.hostString}:$port"

  fun stop() = server.stop(0)

  private fun handle(exchange: HttpExchange) = exchange.use {
    if (exchange.requestMethod != "POST") {
      exchange.sendResponseHeaders(405, -1)
      return
    }
    val request = Json.parseToJsonElement(exchange.requestBody.readBytes().toString(Charsets.UTF_8)).jsonObject
    val completion = ContinuationModel.complete(
      prefix = request.string("prefix"),
      suffix = request.string("suffix"),
      context = request["context"]?.jsonArray?.map { it.jsonObject.string("content") }.orEmpty(),
      multiline = request["multiline"]?.jsonPrimitive?.booleanOrNull ?: true,
      stop = request["stop"]?.jsonArray?.map { it.jsonPrimitive.content }.orEmpty(),
    )
    val chunks = if (request.string("kind") == "mellum") mellumMessages(completion) else words(completion)
    exchange.responseHeaders.add("Content-Type", "application/x-ndjson")
    exchange.sendResponseHeaders(200, 0)
    exchange.responseBody.bufferedWriter().use { out ->
      for (chunk in chunks) {
        out.write(JsonPrimitive(chunk).toString())
        out.write("\n")
        out.flush()
      }
    }
  }

  /** The code model's stream: the first line and the rest, each followed by its filter verdict, then the meta data. */
  private fun mellumMessages(completion: String): List<String> {
    val first = completion.substringBefore('\n')
    val rest = completion.substringAfter('\n', "")
    val messages = mutableListOf<JsonObject>()
    if (first.isNotEmpty()) {
      messages += buildJsonObject { put("type", "completion.first"); put("completion", first) }
      messages += buildJsonObject { put("type", "filter.first"); put("passed", true) }
    }
    if (rest.isNotEmpty()) {
      messages += buildJsonObject { put("type", "completion.rest"); put("completion", "\n" + rest) }
      messages += buildJsonObject { put("type", "filter.rest"); put("passed", true) }
    }
    messages += buildJsonObject { put("type", "meta"); put("stopReason", if (completion.isEmpty()) "no_completion" else "stop"); put("llmName", MODEL_NAME) }
    return messages.map { it.toString() }
  }

  private fun words(completion: String): List<String> = Regex("""\s*\S+|\s+""").findAll(completion).map { it.value }.toList()

  private fun JsonObject.string(key: String): String = this[key]?.jsonPrimitive?.content.orEmpty()

  companion object {
    const val MODEL_NAME: String = "continuation-stand-in"

    /** Starts the server on the loopback address; port 0 takes a free port. */
    fun start(port: Int): ModelServer {
      val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
      val server = ModelServer(http)
      http.createContext("/complete") { server.handle(it) }
      http.start()
      return server
    }
  }
}

fun main(args: Array<String>) {
  val server = ModelServer.start(args.firstOrNull()?.toInt() ?: 8765)
  println("LLM stand-in server listening on ${server.url} (start the IDE with -Dllm.server.url=${server.url})")
}
