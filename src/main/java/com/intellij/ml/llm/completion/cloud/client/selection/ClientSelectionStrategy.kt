/*
 * Defines a two-step choice of a cloud completion client: an applicability check, then client
 * resolution, joined by selectIfApplicable.
 */
package com.intellij.ml.llm.completion.cloud.client.selection

import ai.grazie.model.llm.profile.LLMProfileID
import com.intellij.ml.llm.completion.cloud.CloudCompletionRequest
import com.intellij.ml.llm.completion.cloud.client.CloudCompletionClient

abstract class ClientSelectionStrategy {
  abstract suspend fun isApplicable(request: CloudCompletionRequest, profiles: List<LLMProfileID>): Boolean

  abstract suspend fun resolveClient(request: CloudCompletionRequest, profiles: List<LLMProfileID>): CloudCompletionClient<*>?

  suspend fun selectIfApplicable(request: CloudCompletionRequest, profiles: List<LLMProfileID>): CloudCompletionClient<*>? =
    isApplicable(request, profiles)
    .takeIf { it }
    ?.let {
      resolveClient(request, profiles)
    }
}
