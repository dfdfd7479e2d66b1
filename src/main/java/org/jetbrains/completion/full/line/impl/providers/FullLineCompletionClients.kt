/*
 * Finds and runs the client that sends full line requests to a local native completion server.
 * getSuitable builds one client from the registry address and keeps it only when isSuitable
 * accepts the request. composeContext reads the file under a read action and builds the prefix, an
 * optional suffix and the multiline flag. complete posts these as JSON through the model's
 * generator and parses the completions. An IOException from the server blocks the model in the
 * generators cache before it is rethrown, so isSuitable then turns the client down for that model.
 */
package org.jetbrains.completion.full.line.impl.providers

import com.intellij.ml.inline.completion.impl.MLCompletionRequest
import com.intellij.ml.inline.completion.impl.kit.MultilinePolicyType
import com.intellij.openapi.application.readAction
import com.intellij.openapi.util.registry.Registry
import java.io.IOException
import java.net.URI
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.jetbrains.completion.full.line.LocalModelDescriptor
import org.jetbrains.completion.full.line.impl.local.LocalGeneratorsCache
import org.jetbrains.completion.full.line.language.formatters.TextFormatter
import org.jetbrains.completion.full.line.language.localModelDescriptor
import org.jetbrains.completion.full.line.providers.FullLineCompletionClient
import org.jetbrains.completion.full.line.request.FullLineRequest

/**
 * The clients that can serve the request, best first: the local native completion server when its address is set.
 */
fun FullLineCompletionClient.Companion.getSuitable(request: FullLineRequest): List<FullLineCompletionClient> =
  listOf(LocalNativeServerClient(Registry.stringValue(LocalNativeServerClient.ADDRESS_KEY))).filter { it.isSuitable(request) }

/**
 * The native completion server that runs the language's local model, at `host:port` over HTTP: a POST of the context
 * as JSON to /v1/complete answers `{"completions": [...]}`, sent by the model's generator. A model whose server cannot be
 * reached is not asked again until the restart delay has passed.
 */
internal class LocalNativeServerClient(private val address: String) : FullLineCompletionClient {
  override val name: String = "local-native-server"

  override fun isSuitable(request: FullLineRequest): Boolean {
    // A language without model settings never uses this client.
    val model = request.languageKit.modelSettings ?: return false
    // Both conditions must hold: a blank address means no server runs, and a model blocked after a
    // failed send is skipped.
    return address.isNotBlank() && !LocalGeneratorsCache.getInstance().isBlocked(model.localModelDescriptor)
  }

  override suspend fun composeContext(request: FullLineRequest): FullLineCompletionClient.Context? = readAction {
    val supporter = request.languageKit
    val model = supporter.modelSettings ?: return@readAction null
    val parameters = request.parameters
    val text = parameters.file.text
    val formatter = supporter.formatterFactory(TextFormatter(supporter.languageSettings.formatterType))
    // The rest of the caret's line is always dropped, then nLinesToSkip more lines. For text
    // "a\nb\nc\nd" with the caret at offset 1 and nLinesToSkip 1, the substring splits into "",
    // "b", "c", "d", and dropping two leaves "c\nd".
    val suffix = if (model.fimModel) text.substring(parameters.offset).split('\n').drop(1 + model.fimSettings.nLinesToSkip).joinToString("\n") else null
    // multiline is true for every multiline policy except DISABLED.
    FullLineCompletionClient.Context(
      MLCompletionRequest.Snapshot(request.project, request.sessionLogger),
      request.supporterHolder.language.id,
      model.nativeLLaMAVersion,
      formatter.format(parameters.file, parameters.offset),
      suffix,
      supporter.languageSettings.multilinePolicy != MultilinePolicyType.DISABLED,
    )
  }

  /**
   * Runs on the IO dispatcher because the generator's send blocks until the server answers.
   */
  override suspend fun complete(context: FullLineCompletionClient.Context): List<String> = withContext(Dispatchers.IO) {
    val body = buildJsonObject {
      put("language", context.languageId)
      put("model", context.modelVersion)
      put("prefix", context.prefix)
      // The suffix key is left out entirely for models that are not fill-in-the-middle.
      context.suffix?.let { put("suffix", it) }
      put("multiline", context.multiline)
    }
    val request = HttpRequest.newBuilder(URI("http://$address/v1/complete"))
      .timeout(Duration.ofSeconds(10))
      .header("Content-Type", "application/json")
      .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
      .build()
    val descriptor = LocalModelDescriptor(context.languageId, context.modelVersion)
    // Without a generator for the model, nothing is sent and the answer is empty.
    val generator = LocalGeneratorsCache.getInstance().generator(descriptor) ?: return@withContext emptyList()
    val response = try {
      generator.send(request)
    }
    catch (e: IOException) {
      // Only an IOException blocks the model. A non-200 status below fails the check without
      // blocking it.
      LocalGeneratorsCache.getInstance().block(descriptor, e)
      throw e
    }
    check(response.statusCode() == 200) { "Native completion server answered ${response.statusCode()}: ${response.body()}" }
    // The body must be a JSON object whose completions array holds primitives; content gives each
    // string's text without quotes.
    Json.parseToJsonElement(response.body()).jsonObject["completions"]!!.jsonArray.map { it.jsonPrimitive.content }
  }

  companion object {
    /** The registry key with the `host:port` of the native completion server; empty when none runs. */
    const val ADDRESS_KEY: String = "full.line.native.server.address"
  }
}
