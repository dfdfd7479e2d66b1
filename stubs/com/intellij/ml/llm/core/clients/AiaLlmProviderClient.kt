// Stand-in for the AI core plug-in's LLM client: sends completion requests to the LLM service at the address of the system property llm.server.url.
package com.intellij.ml.llm.core.clients

import ai.grazie.model.llm.data.stream.LLMStreamData
import ai.grazie.model.llm.data.stream.LLMStreamText
import ai.grazie.model.llm.prompt.LLMPromptID
import ai.grazie.model.task.data.v3.TaskStreamData
import ai.grazie.model.task.data.v3.TaskStreamText
import ai.grazie.model.task.id.TaskTag
import ai.grazie.nlp.langs.Language
import ai.grazie.utils.attributes.Attributes
import com.intellij.ml.llm.grazie.adapters.LLMChatPrivacySafe
import com.intellij.ml.llm.grazie.adapters.tasksFacade.PrivacySafeTaskCallData
import com.intellij.openapi.project.Project
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.toList
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

/** The LLM service's wire format: a JSON request, answered by one JSON string per line (the streamed chunks). */
internal object LlmServiceConnection {
  const val URL_PROPERTY: String = "llm.server.url"
  private const val DEFAULT_URL = "http://localhost:8765"
  private val http: HttpClient = HttpClient.newHttpClient()

  val url: String get() = System.getProperty(URL_PROPERTY)?.takeIf { it.isNotBlank() } ?: DEFAULT_URL

  fun stream(path: String, body: JsonObject): Flow<String> = flow {
    val request = HttpRequest.newBuilder(URI.create(url.trimEnd('/') + path))
      .header("Content-Type", "application/json")
      .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
      .build()
    val response = http.send(request, HttpResponse.BodyHandlers.ofLines())
    if (response.statusCode() != 200) throw IOException("LLM service answered ${response.statusCode()}")
    response.body().use { lines ->
      for (line in lines.iterator()) {
        if (line.isNotBlank()) emit(Json.parseToJsonElement(line).jsonPrimitive.content)
      }
    }
  }.flowOn(Dispatchers.IO)
}

class AiaLlmProviderClient {
  suspend fun sendTaskCallDataRequest(project: Project, taskData: PrivacySafeTaskCallData, tag: TaskTag? = null): Flow<TaskStreamData>? {
    val body = JsonObject(taskData.parameters + ("task" to JsonPrimitive(taskData.taskId.name.name)) +
                          ("tag" to JsonPrimitive((tag ?: taskData.taskId.tag).tag)))
    return LlmServiceConnection.stream("/complete", body).map { TaskStreamText(it) }
  }

  suspend fun sendTextCompleteRequest(project: Project, text: String, language: Language): List<String> {
    val body = buildJsonObject {
      put("kind", "plain")
      put("prefix", text)
      put("suffix", "")
      put("language", language.iso)
      putJsonArray("stop") { add("\n") }
    }
    val completion = LlmServiceConnection.stream("/complete", body).toList().joinToString("")
    return listOf(completion).filter { it.isNotBlank() }
  }

  /** The chat's last user message is what the model continues. */
  suspend fun sendChatRequest(project: Project, promptID: LLMPromptID, prompt: LLMChatPrivacySafe, attributes: Attributes = Attributes()): Flow<LLMStreamData>? {
    val user = prompt.chat.messages.lastOrNull { it.role == "user" }?.text ?: return null
    return sendCompleteRequest(project, promptID, user, "")
  }

  suspend fun sendCompleteRequest(project: Project, promptID: LLMPromptID, prefix: String, suffix: String): Flow<LLMStreamData>? =
    completeRequest(promptID, prefix, suffix, emptyList())

  companion object {
    private val instance = AiaLlmProviderClient()

    val client: AiaLlmProviderClient
      @JvmName("clientInstance") get() = instance

    fun getClient(): AiaLlmProviderClient = instance

    internal fun completeRequest(promptID: LLMPromptID, prefix: String, suffix: String, stop: List<String>): Flow<LLMStreamData> {
      val body = buildJsonObject {
        put("kind", "plain")
        put("prompt", promptID.id)
        put("prefix", prefix)
        put("suffix", suffix)
        putJsonArray("stop") { stop.forEach { add(it) } }
      }
      return LlmServiceConnection.stream("/complete", body).map { LLMStreamText(it) }
    }
  }
}
