/*
 * Holds per-language settings for cloud code completion, with some defaults depending on whether
 * the build is nightly. Construction can overwrite fields from environment variables during
 * evaluation runs. isEnabled resolves the on/off state in this order: experiment state, then a
 * universal kit, then the persisted per-language map, then isEnabledByDefault.
 */
package com.intellij.ml.llm.completion.cloud.kit

import com.intellij.lang.Language
import com.intellij.ml.inline.completion.NightlySupport
import com.intellij.ml.inline.completion.impl.ControlModelState
import com.intellij.ml.inline.completion.impl.kit.MLCompletionLanguageSettings
import com.intellij.ml.inline.completion.impl.kit.MidLineInvocationPolicy
import com.intellij.ml.inline.completion.impl.kit.MultilinePolicyType
import com.intellij.ml.inline.completion.impl.kit.StreamingPolicy
import com.intellij.ml.inline.completion.impl.relevance.FilterModelState
import com.intellij.ml.llm.completion.cloud.context.mainEditor.ContextCollector
import com.intellij.ml.llm.completion.cloud.kit.universal.UniversalCloudCompletionKit
import com.intellij.ml.llm.completion.cloud.settings.CloudCompletionSettings
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds

data class CloudCompletionKitSettings @JvmOverloads constructor(
  val language: Language,
  var isEnabledByDefault: Boolean,
  var completionInCommentsEnabled: Boolean = false,
  var completionInCommitMessageEnabled: Boolean = false,
  var contextCollectionStrategyName: String = ContextCollector.EMPTY.id,
  var contextCollectionTimeout: Duration = 100.milliseconds,
  override var filterModelState: FilterModelState = FilterModelState.Silent,
  override var multilinePolicy: MultilinePolicyType = if (NightlySupport.isNightlyAndNotUnitTest()) MultilinePolicyType.RELAXED_V2 else MultilinePolicyType.SUITABLE,
  var controlModelState: ControlModelState = ControlModelState.SILENT,
  override val minLengthForNotValuableFilter: Int = 3,
  override var muteFilters: Boolean = false,
  var relaxedMultiLine: Boolean = false,
  override var midLineInvocationPolicy: MidLineInvocationPolicy = MidLineInvocationPolicy.STRICT,
  var streamingPolicy: StreamingPolicy = if (NightlySupport.isNightlyAndNotUnitTest()) StreamingPolicy.STREAMING_V1 else StreamingPolicy.SINGLE
) : MLCompletionLanguageSettings {

  init {
    // Runs after the constructor arguments are assigned, so environment overrides win over any
    // values passed in.
    patchViaEvaluationPlugin()
  }

  // Applies overrides from environment variables when running under the evaluation plugin.
  private fun patchViaEvaluationPlugin() {
    // Returns early when flcc_evaluating is unset, leaving every field as constructed.
    System.getenv("flcc_evaluating")?.toBoolean() ?: return
    System.getenv("ccc_contextStrategyName")?.letNotBlank { contextCollectionStrategyName = it }
    // The value is parsed with toInt, so "250" becomes 250 ms and a non-integer string throws
    // NumberFormatException.
    System.getenv("ccc_contextTimeout")?.letNotBlank { contextCollectionTimeout = it.toInt().milliseconds }
    System.getenv("ccc_multiLine")?.letNotBlank { multilinePolicy = MultilinePolicyType.valueOf(it) }
    // Evaluation runs always force single-shot delivery, even on nightly builds.
    streamingPolicy = StreamingPolicy.SINGLE
  }

  fun isEnabled(): Boolean {
    val state = CloudCompletionSettings.getInstance().state
    // Follows baseLanguage until it is null, so a dialect resolves to its root language.
    val parentLanguage: Language = generateSequence(language) { it.baseLanguage }.last()
    val supporter = CloudCompletionLanguageKit.get(parentLanguage)
    if (supporter != null) {
      // The experiment state is looked up by the original language, not the root, and takes
      // precedence when non-null.
      val experimentState = CloudCompletionLanguageKit.getExperimentState(language).completionEnabled
      if (experimentState != null) return experimentState
      if (supporter is UniversalCloudCompletionKit) return true
    }
    // A stored user choice is keyed by the root language id.
    return state.languageToEnabled[parentLanguage.id] ?: isEnabledByDefault
  }

  internal fun toggle(enabled: Boolean) {
    val state = CloudCompletionSettings.getInstance().state
    // Writes under the same root-language key that isEnabled reads, but an experiment state or
    // universal kit still overrides it there.
    state.languageToEnabled[generateSequence(language) { it.baseLanguage }.last().id] = enabled
  }

  internal fun updateInExperiment() {
    // Applies experiment setup only when a kit is registered for this exact language.
    CloudCompletionLanguageKit.get(language)?.let {
      CloudCompletionLanguageKit.getExperimentState(language).settingsSetup(this)
    }
  }
}
