/*
 * Picks a completion client for a request by asking each registered selection strategy in list
 * order and taking the first non-null answer. The available completion profiles are fetched once
 * per search, converted with to(), and passed to every strategy. The whole search is bounded by a
 * 100 ms timeout.
 */
package com.intellij.ml.llm.completion.cloud.client.selection

import com.intellij.ml.llm.completion.cloud.CloudCompletionRequest
import com.intellij.ml.llm.completion.cloud.client.CloudCompletionClient
import com.intellij.ml.llm.completion.cloud.client.to
import com.intellij.ml.llm.completion.impl.CloudCompletionNetworkUtilsImpl
import com.intellij.openapi.extensions.ExtensionPointName
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.withTimeoutOrNull
import org.jetbrains.annotations.TestOnly

/**
 * Selects suitable completion client for current inline completion context
 */
object ModelClientSelector {

  /**
   * Reads the extension point on every access, so the current registrations are used. List order
   * decides which strategy wins.
   */
  private val prioritizedStrategies: List<ClientSelectionStrategy>
    get() = EP_NAME.extensionList

  suspend fun select(request: CloudCompletionRequest): CloudCompletionClient<*>? {
    // withTimeoutOrNull cancels the search after SELECTION_TIMEOUT and returns null, so a slow
    // lookup looks the same to callers as no applicable strategy.
    return withTimeoutOrNull(SELECTION_TIMEOUT) {
      selectConfiguredModelOrNull(request)
    }
  }

  /**
   * Returns the client of the first applicable strategy, or null if none applies
   */
  private suspend fun selectConfiguredModelOrNull(request: CloudCompletionRequest): CloudCompletionClient<*>? {
    val configuredProfiles = CloudCompletionNetworkUtilsImpl.getAvailableCompletionProfiles().map { it.to() }
    return prioritizedStrategies.firstNotNullOfOrNull { it.selectIfApplicable(request, configuredProfiles) }
  }

  private val SELECTION_TIMEOUT = 100.milliseconds
  private val EP_NAME: ExtensionPointName<ClientSelectionStrategy> =
    ExtensionPointName("com.intellij.ml.llm.completion.clientSelectionStrategy")

  @TestOnly
  fun getStrategies(): List<ClientSelectionStrategy> = prioritizedStrategies
}
