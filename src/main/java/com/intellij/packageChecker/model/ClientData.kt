package com.intellij.packageChecker.model

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.packageChecker.RegistryKeys
import java.time.LocalDateTime
import java.util.UUID

/** What the database learns about the client: a token that names no one, and how the IDE runs. */
data class ClientData(val anonymousToken: String, val applicationMode: String) {
  companion object {
    /**
     * Made once per process and shared by every ClientData, so all requests of one run carry the
     * same token and a restart gives a new one.
     */
    private val token = UUID.randomUUID().toString()

    fun create(): ClientData =
      ClientData(token, if (ApplicationManager.getApplication().isHeadlessEnvironment) "headless" else "ide")
  }
}

/** A server address, good until [expiration]. */
data class ResourceUrl(val url: String, val expiration: LocalDateTime = LocalDateTime.MIN)

/** The remote configuration: the database address and who provides its data. */
data class UrlConfig(val db: ResourceUrl, val dataProvider: String? = null, val dataProviderLink: String? = null)

object ConfigUrlHolder {
  fun getDefaultConfigUrl(): String = RegistryKeys.configUrl
}

/** The headers of every request to the database. */
@Service
class HttpClientHeadersService {
  /**
   * Every request sends and accepts JSON.
   */
  val headerParams: Map<String, String> = mapOf("Content-Type" to "application/json", "Accept" to "application/json")

  /** For request bodies that are gzip-compressed. */
  val gzipHeadersParam: Map<String, String> = headerParams + ("Content-Encoding" to "gzip")

  companion object {
    fun getInstance(): HttpClientHeadersService = service()
  }
}
