/*
 * Defines what a cloud completion language kit provides and picks the kit for a file. A lookup
 * first asks the language extension point. Only when no kit is registered for the language, and a
 * file extension is given, does it fall back to a universal kit. That fallback is gated by the
 * universal-completion setting and by the ignored-extensions filter. Experiment groups are looked
 * up per language, with a no-experiment default.
 */
package com.intellij.ml.llm.completion.cloud.kit

import com.intellij.lang.Language
import com.intellij.lang.LanguageExtension
import com.intellij.ml.inline.completion.impl.kit.MLCompletionLanguageKit
import com.intellij.ml.llm.completion.cloud.CloudCompletionRequest
import com.intellij.ml.llm.completion.cloud.ignoredExtensionsFilter
import com.intellij.ml.llm.completion.cloud.context.mainEditor.ContextCollector
import com.intellij.ml.llm.completion.cloud.context.mainEditor.FileCollector
import com.intellij.ml.llm.completion.cloud.experiments.AIAExperimentFetcher
import com.intellij.ml.llm.completion.cloud.experiments.AIExperiment
import com.intellij.ml.llm.completion.cloud.experiments.CommonExperiments
import com.intellij.ml.llm.completion.cloud.kit.universal.UniversalCloudCompletionKit
import com.intellij.ml.llm.completion.impl.CloudCompletionSettingsImpl

import org.jetbrains.annotations.ApiStatus

interface CloudCompletionLanguageKit : MLCompletionLanguageKit {
  /**
   * Whether new Mellum model should be preferred in this language.
   */
  fun prefersMellum(request: CloudCompletionRequest): Boolean = true

  val contextCollector: ContextCollector

  val fileCollector: FileCollector get() = FileCollector.PLAIN

  override val languageSettings: CloudCompletionKitSettings

  /**
   * Comes from languageSettings, so kits that adjust their settings on read show the adjusted
   * language.
   */
  val displayName: String get() {
    return languageSettings.language.displayName
  }

  val isExperimental: Boolean
    get() = false

  val hideInSettings: Boolean
    get() = false

  companion object {
    private val EP = LanguageExtension<CloudCompletionLanguageKit>("com.intellij.ml.llm.completion.cloudLanguageKit")

    /**
     * A registered kit always wins. With no registered kit and a null extension, this returns null
     * without checking the universal settings.
     */
    operator fun get(language: Language, extension: String? = null): CloudCompletionLanguageKit? {
      EP.forLanguage(language)?.let { return it }
      return extension?.let { universalIfApplicable(it) }
    }

    /**
     * Returns null if the fallback should not be enabled for this extension
     */
    private fun universalIfApplicable(extension: String): UniversalCloudCompletionKit? {
      if (!CloudCompletionSettingsImpl.isUniversalCompletionEnabled) return null
      // A new universal kit is built on each call, but only when the filter accepts the extension.
      // Otherwise the result is null.
      return CloudCompletionSettingsImpl.ignoredExtensionsFilter.takeIf { it.isEnabledFor(extension) }?.let { UniversalCloudCompletionKit() }
    }

    @ApiStatus.Internal
    fun all(): List<CloudCompletionLanguageKit> = EP.point?.extensions?.map { it.instance } ?: emptyList()

    internal fun getExperimentState(supporter: CloudCompletionLanguageKit): AIExperiment = getExperimentState(supporter.languageSettings.language)

    internal fun getExperimentState(language: Language): AIExperiment {
      // Falls back to NoExperiment when the fetcher instance is null or it returns no group for
      // the language.
      return AIAExperimentFetcher.getInstance()?.getExperimentGroup(language) ?: CommonExperiments.NoExperiment
    }
  }
}
