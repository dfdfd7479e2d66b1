// Stand-in for the AI core plug-in's third-party and local model providers: none is configured unless a test sets one.
package com.intellij.ml.llm.core.providers

import ai.grazie.model.llm.data.stream.LLMStreamData
import ai.grazie.model.llm.prompt.LLMPromptID
import com.intellij.ml.llm.core.clients.AiaLlmProviderClient
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

data class ThirdPartyLLMProfileId(val profileId: String) {
  val id: String get() = profileId
}

object LlmLocalModeManager {
  var localMode: Boolean = false
  var thirdPartyProvidersAllowed: Boolean = false

  fun isLocalMode(): Boolean = localMode

  fun isThirdPartyProvidersAllowed(): Boolean = thirdPartyProvidersAllowed
}

@Service
class LlmCustomModelsSettingsManager {
  /** The third-party model chosen for the editor, if any. */
  var editorModelId: String? = null

  val settingsUpdatedFlow: SharedFlow<Unit> = MutableSharedFlow()

  companion object {
    fun getInstance(): LlmCustomModelsSettingsManager = service()
  }
}

/** Third-party models are served by the same LLM service address as the vendor's models. */
class AiaThirdPartyLlmProviderClient {
  suspend fun sendCompleteRequest(project: Project, promptId: LLMPromptID, prompt: String, suffix: String?, stopTokens: List<String>): Flow<LLMStreamData>? =
    AiaLlmProviderClient.completeRequest(promptId, prompt, suffix.orEmpty(), stopTokens)
}
