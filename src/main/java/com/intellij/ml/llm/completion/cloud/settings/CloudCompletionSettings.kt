/*
 * Application-level persistent settings for cloud completion, stored in llm.cloud.completion.xml
 * with roaming disabled. The platform reads and replaces the State through getState and loadState.
 * loadState merges the per-language enabled map instead of discarding existing entries. isEnabled
 * delegates to CloudCompletionSettingsImpl and falls back to a disabled property if that lookup
 * fails.
 */
package com.intellij.ml.llm.completion.cloud.settings

import com.intellij.ml.llm.completion.impl.CloudCompletionSettingsImpl
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.RoamingType
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service
import com.intellij.openapi.observable.properties.AtomicBooleanProperty
import com.intellij.openapi.observable.properties.MutableBooleanProperty
import com.intellij.util.PlatformUtils
import com.intellij.util.xmlb.annotations.Property
import com.intellij.util.xmlb.annotations.XMap

import org.jetbrains.annotations.ApiStatus

@com.intellij.openapi.components.State(name = "CloudCompletionState", storages = [Storage(value = "llm.cloud.completion.xml", roamingType = RoamingType.DISABLED, exportable = true)])
@Service(Service.Level.APP)
class CloudCompletionSettings @ApiStatus.Internal constructor() : PersistentStateComponent<CloudCompletionSettings.State> {
  private var state: State = State()

  override fun getState(): State = state

  override fun loadState(state: State) {
    // Start from a copy of the current map, then overlay the loaded entries: current {java=true,
    // kotlin=false} plus loaded {kotlin=true} gives {java=true, kotlin=true}, so a language
    // missing from the loaded file keeps its value.
    this.state = state.copy(languageToEnabled = this.state.languageToEnabled.toMutableMap()).also {
      for ((language, enabled) in state.languageToEnabled) {
        it.languageToEnabled[language] = enabled
      }
    }
  }

  companion object {
    fun getInstance(): CloudCompletionSettings = service<CloudCompletionSettings>()

    /**
     * Read each time a State is built with its default policy: RubyMine gets Creative, and every
     * other IDE gets Focused.
     */
    private val defaultCompletionPolicy: CloudCompletionPolicy
      get() = if (PlatformUtils.isRubyMine()) CloudCompletionPolicy.Creative else CloudCompletionPolicy.Focused
  }

  data class State @ApiStatus.Internal constructor(
    @Property var policy: CloudCompletionPolicy = defaultCompletionPolicy,
    @Property var bypassFiltersOnDirectCall: Boolean = true,
    @Property var textCompletion: Boolean = true,
    @Property var completionIndicator: Boolean = true,
    @Property @XMap(keyAttributeName = "language", valueAttributeName = "enabled") val languageToEnabled: MutableMap<String, Boolean> = mutableMapOf()
  )

  val isEnabled: MutableBooleanProperty
    get() = try {
      CloudCompletionSettingsImpl.isInlineCompletionEnabledState
    }
    catch (e: Throwable) {
      // Any Throwable from the lookup yields a new false property on each call, so listeners added
      // to it are not shared between calls.
      AtomicBooleanProperty(false)
    }
}
