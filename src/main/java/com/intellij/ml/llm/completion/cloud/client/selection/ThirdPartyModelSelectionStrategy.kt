/*
 * Chooses ThirdPartyClient for main-editor requests, but only when third-party providers are
 * allowed and an editor model id is configured in the custom model settings. The checks run in
 * that order and stop at the first one that fails. The request's profiles play no part.
 */
package com.intellij.ml.llm.completion.cloud.client.selection

import ai.grazie.model.llm.profile.LLMProfileID
import com.intellij.codeInsight.inline.completion.editor.InlineCompletionEditorType
import com.intellij.ml.llm.completion.cloud.CloudCompletionRequest
import com.intellij.ml.llm.completion.cloud.client.CloudCompletionClient
import com.intellij.ml.llm.completion.cloud.client.mainEditor.ThirdPartyClient
import com.intellij.ml.llm.core.providers.LlmCustomModelsSettingsManager
import com.intellij.ml.llm.core.providers.LlmLocalModeManager
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
open class ThirdPartyModelSelectionStrategy : ClientSelectionStrategy() {

  override suspend fun isApplicable(request: CloudCompletionRequest, profiles: List<LLMProfileID>): Boolean {
    val editorType = InlineCompletionEditorType.get(request.parameters.editor)
    if (editorType != InlineCompletionEditorType.MAIN_EDITOR) return false
    if (!LlmLocalModeManager.isThirdPartyProvidersAllowed()) return false

    // Only whether the id is non-null matters. Its value is not used further.
    val completionModelName = LlmCustomModelsSettingsManager.getInstance().editorModelId ?: return false

    return true
  }

  /**
   * Returns the same client whatever the request or profiles. The class is open, so a subclass may
   * override this or isApplicable.
   */
  override suspend fun resolveClient(request: CloudCompletionRequest, profiles: List<LLMProfileID>): CloudCompletionClient<*> {
    return ThirdPartyClient
  }
}
