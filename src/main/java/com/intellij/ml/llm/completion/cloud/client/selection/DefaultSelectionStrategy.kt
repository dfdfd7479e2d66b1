/*
 * Falls back to the model client registered for the first listed profile, and applies whenever at
 * least one profile is present.
 */
package com.intellij.ml.llm.completion.cloud.client.selection

import ai.grazie.model.llm.profile.LLMProfileID
import com.intellij.ml.llm.completion.cloud.CloudCompletionRequest
import com.intellij.ml.llm.completion.cloud.client.ModelClients
import com.intellij.ml.llm.completion.cloud.client.mainEditor.MainEditorCloudCompletionClient
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
class DefaultSelectionStrategy() : ClientSelectionStrategy() {
  override suspend fun isApplicable(request: CloudCompletionRequest, profiles: List<LLMProfileID>): Boolean =
    profiles.isNotEmpty()

  /**
   * Example: with profiles [A, B], only A is looked up; if A has no entry in ModelClients the
   * result is null and B is not tried.
   */
  override suspend fun resolveClient(request: CloudCompletionRequest, profiles: List<LLMProfileID>): MainEditorCloudCompletionClient? {
    val preferredProfile = profiles.firstOrNull()
    return preferredProfile?.let {
      ModelClients.getClients().get(preferredProfile)
    }
  }
}
