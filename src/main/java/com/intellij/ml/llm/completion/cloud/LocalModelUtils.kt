package com.intellij.ml.llm.completion.cloud

import com.intellij.ml.llm.core.providers.LlmCustomModelsSettingsManager
import com.intellij.ml.llm.core.providers.ThirdPartyLLMProfileId

/**
 * Null only when the settings hold no editor model id; any id present is wrapped as it stands.
 */
object LocalModelUtils {
  /**
   * The third-party or local model the user chose for the editor, or null when none is chosen.
   */
  fun getSelectedLocalModel(): ThirdPartyLLMProfileId? =
    LlmCustomModelsSettingsManager.getInstance().editorModelId?.let { ThirdPartyLLMProfileId(it) }
}
