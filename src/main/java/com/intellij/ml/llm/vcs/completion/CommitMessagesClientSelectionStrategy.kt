/*
 * Routes cloud completion requests from commit message editors to CommitMessagesClient.
 * isApplicable checks only the editor type of the request. resolveClient then checks that the
 * profile set for the inline completion prompt is among the offered profiles.
 */
package com.intellij.ml.llm.vcs.completion

import ai.grazie.model.llm.profile.LLMProfileID
import com.intellij.codeInsight.inline.completion.editor.InlineCompletionEditorType
import com.intellij.ml.llm.completion.cloud.CloudCompletionRequest
import com.intellij.ml.llm.completion.cloud.client.CloudCompletionClient
import com.intellij.ml.llm.completion.cloud.client.selection.ClientSelectionStrategy
import com.intellij.ml.llm.core.COMPLETION_INLINE_PROMPT_ID
import com.intellij.ml.llm.core.models.LlmProfileService
import com.intellij.openapi.components.service

class CommitMessagesClientSelectionStrategy : ClientSelectionStrategy() {
  override suspend fun isApplicable(request: CloudCompletionRequest, profiles: List<LLMProfileID>): Boolean =
    InlineCompletionEditorType.get(request.parameters.editor) == InlineCompletionEditorType.COMMIT_MESSAGES

  override suspend fun resolveClient(request: CloudCompletionRequest, profiles: List<LLMProfileID>): CloudCompletionClient<*>? {
    val client = CommitMessagesClient
    val activeProfileId = service<LlmProfileService>().getLlmProfileId(COMPLETION_INLINE_PROMPT_ID)
    // Returns null when the configured profile is not in the offered list, for example when that
    // list is empty, so this strategy yields no client.
    return if (activeProfileId in profiles) client else null
  }
}
