/*
 * Applies whenever FeatureToggles names a forced completion model, and resolves that name to its
 * registered client.
 */
package com.intellij.ml.llm.completion.cloud.client.selection

import ai.grazie.model.llm.profile.LLMProfileID
import com.intellij.ml.llm.completion.cloud.CloudCompletionRequest
import com.intellij.ml.llm.completion.cloud.client.CloudCompletionClient
import com.intellij.ml.llm.completion.cloud.client.ModelClients
import com.intellij.ml.llm.completion.cloud.settings.FeatureToggles
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
class ForcedModelSelectionStrategy() : ClientSelectionStrategy() {
  override suspend fun isApplicable(request: CloudCompletionRequest, profiles: List<LLMProfileID>): Boolean =
    FeatureToggles.forcedCompletionModel != null

  override suspend fun resolveClient(request: CloudCompletionRequest, profiles: List<LLMProfileID>): CloudCompletionClient<*>? {
    // The toggle is read again here, so if it is cleared after isApplicable the result is null.
    val modelName = FeatureToggles.forcedCompletionModel ?: return null
    val clients = ModelClients.getClients()
    // An unregistered name, such as foo, throws IllegalArgumentException with the message Unknown
    // model: foo rather than returning null.
    return clients[LLMProfileID(modelName)] ?: throw IllegalArgumentException("Unknown model: $modelName")
  }
}
