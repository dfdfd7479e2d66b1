/*
 * Maps the completion settings API onto the assistant's settings services. Each property reads or
 * writes through LLMSettingsManager or LlmCustomModelsSettingsManager on every access, so this
 * object caches nothing and always reflects the services' current state. The UI helpers take
 * untyped arguments, cast them to Kotlin UI DSL types and pass them to LLMConfigurableUtils.
 */
package com.intellij.ml.llm.completion.impl

import com.intellij.ide.DataManager
import com.intellij.ml.inline.completion.api.CloudCompletionSettingsAPI
import com.intellij.ml.llm.core.providers.LlmCustomModelsSettingsManager
import com.intellij.ml.llm.core.settings.LLMConfigurable
import com.intellij.ml.llm.core.settings.LLMConfigurableUtils
import com.intellij.ml.llm.core.settings.LLMSettingsManager
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.components.service
import com.intellij.openapi.observable.properties.MutableBooleanProperty
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.Row
import kotlinx.coroutines.flow.SharedFlow
import org.jetbrains.annotations.ApiStatus

@Deprecated("Use API from AIA directly")
@ApiStatus.ScheduledForRemoval
object CloudCompletionSettingsImpl : CloudCompletionSettingsAPI {
  /**
   * Reads the observable property held by the settings manager, not the persisted state field that
   * isInlineCompletionEnabled uses.
   */
  override val isEnabled: Boolean get() = service<LLMSettingsManager>().isInlineCompletionEnabledState.get()

  override val isInlineCompletionEnabled: Boolean get() = service<LLMSettingsManager>().state.isInlineCompletionEnabled

  override val isCompletionFallbackEnabled: Boolean get() = LLMSettingsManager.getInstance().state.isCompletionFallbackEnabled

  @Deprecated("Incorrect usage of MutableBooleanProperty")
  override val isInlineCompletionEnabledState: MutableBooleanProperty get() = service<LLMSettingsManager>().isInlineCompletionEnabledState

  /**
   * A missing stored value comes back as an empty string, so this getter never returns null
   * despite its nullable type.
   */
  override val ignoredCompletionExtensions: String? get() = LLMSettingsManager.getInstance().state.ignoredCompletionExtensions ?: ""

  override fun setIgnoredCompletionExtensions(value: String) = LLMSettingsManager.getInstance().setIgnoredCompletionExtensions(value)

  override var isUniversalCompletionEnabled: Boolean
    get() = LLMSettingsManager.getInstance().isUniversalCompletionEnabled()
    set(value) = LLMSettingsManager.getInstance().setUniversalCompletionEnabled(value)

  override val settingsUpdatedFlow: SharedFlow<Unit> get() = service<LlmCustomModelsSettingsManager>().settingsUpdatedFlow

  override fun navigateToLLMConfigurable() = LLMConfigurableUtils.navigateToConfigurable(LLMConfigurable::class.java)

  override fun listenToCompletionDisabled(any: Any) {
    // Any argument that is not a DSL Panel is ignored without error.
    val panel = any as? Panel ?: return
    LLMConfigurableUtils.listenToCompletionDisabled(panel)
  }

  override fun activationButton(any: Any) {
    val row = any as? Row ?: return
    // The callback finds the project through the button's data context and yields null when that
    // context has no project.
    LLMConfigurableUtils.llmActivationButton(row) { button ->
      val dataContext = DataManager.getInstance().getDataContext(button)
      CommonDataKeys.PROJECT.getData(dataContext)
    }
  }
}
