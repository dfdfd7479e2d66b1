// Stand-in for the AI core plug-in's settings: inline completion on or off, ignored extensions; the first values come from system properties.
package com.intellij.ml.llm.core.settings

import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.observable.properties.AtomicBooleanProperty
import com.intellij.openapi.observable.properties.MutableBooleanProperty

/**
 * The user's AI settings. The stand-in keeps them in memory; a start may set their first values with
 * -Dllm.inlineCompletion.enabled=false and -Dllm.ignoredCompletionExtensions="txt;md".
 */
@Service
class LLMSettingsManager : PersistentStateComponent<LLMSettingsManager.State> {
  class State {
    var isInlineCompletionEnabled: Boolean = System.getProperty("llm.inlineCompletion.enabled")?.toBoolean() ?: true
    var isCompletionFallbackEnabled: Boolean = true
    var ignoredCompletionExtensions: String? = System.getProperty("llm.ignoredCompletionExtensions")
    var isUniversalCompletionEnabled: Boolean = true
  }

  private var myState = State()

  override fun getState(): State = myState

  override fun loadState(state: State) {
    myState = state
    isInlineCompletionEnabledState.set(state.isInlineCompletionEnabled)
  }

  val state: State
    @JvmName("currentState") get() = myState

  val isInlineCompletionEnabledState: MutableBooleanProperty = AtomicBooleanProperty(myState.isInlineCompletionEnabled).also {
    it.afterChange { enabled -> myState.isInlineCompletionEnabled = enabled }
  }

  /** Off with -Dllm.databaseContext.enabled=false. */
  val isDatabaseContextEnabled: Boolean get() = System.getProperty("llm.databaseContext.enabled")?.toBoolean() ?: true

  fun setIgnoredCompletionExtensions(value: String) { myState.ignoredCompletionExtensions = value }

  fun isUniversalCompletionEnabled(): Boolean = myState.isUniversalCompletionEnabled

  fun setUniversalCompletionEnabled(value: Boolean) { myState.isUniversalCompletionEnabled = value }

  companion object {
    fun getInstance(): LLMSettingsManager = service()
  }
}

/** The AI core plug-in's own settings page. */
class LLMConfigurable
