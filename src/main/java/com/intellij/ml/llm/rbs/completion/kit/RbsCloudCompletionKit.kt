/*
 * Assembles the RBS cloud completion kit by choosing the context collector, supplying default
 * settings and wiring the RBS bracket, multiline, string-literal and enrichment helpers. The
 * collector comes from the stored strategy name, matched against an RbsCollectors entry's name or
 * id, and falls back to Rag. Default settings read a registry key. When its selected option (or
 * its plain string, if it has no options) is non-empty, it must name an RbsCollectors entry, and
 * that entry's id is stored.
 */
package com.intellij.ml.llm.rbs.completion.kit

import com.intellij.ml.inline.completion.features.correctness.SuggestionEnricher
import com.intellij.ml.inline.completion.impl.ControlModelState
import com.intellij.ml.inline.completion.impl.kit.MLCompletionEnclosuresSupporter
import com.intellij.ml.inline.completion.impl.kit.MLCompletionMultilineSupporter
import com.intellij.ml.inline.completion.impl.kit.MLCompletionStringLiteralSupporter
import com.intellij.ml.llm.completion.cloud.CloudCompletionRequest
import com.intellij.ml.llm.completion.cloud.context.mainEditor.ContextCollector
import com.intellij.ml.llm.completion.cloud.kit.CloudCompletionKitSettings
import com.intellij.ml.llm.completion.cloud.kit.CloudCompletionLanguageKitBase
import com.intellij.ml.llm.rbs.completion.context.RbsCollectors
import com.intellij.ml.llm.rbs.completion.correctness.RbsSuggestionEnricher
import com.intellij.openapi.util.registry.Registry
import com.intellij.ruby.rbs.frontback.RbsLanguage
import com.intellij.util.text.nullize

class RbsCloudCompletionKit : CloudCompletionLanguageKitBase() {

  private fun getDefaultCollector() = RbsCollectors.Rag

  override val contextCollector: ContextCollector get() {
    val alias = languageSettings.contextCollectionStrategyName
    // Matching on both name and id lets a value saved in either form resolve. An unknown value
    // falls back to the default instead of failing.
    val collector = RbsCollectors.entries.find { it.name == alias || it.id == alias }
    return collector ?: getDefaultCollector()
  }

  override val defaultLanguageSettings: CloudCompletionKitSettings get() {
    // The registry may override the default context collection strategy
    val registryValue = Registry.get("completion.cloud.context.strategy.rbs")
    val customOption = if (registryValue.asOptions().isNotEmpty()) registryValue.selectedOption.nullize() else registryValue.asString().nullize()
    // valueOf throws IllegalArgumentException unless the registry value is an exact entry name;
    // ids are not accepted here.
    val collector = if (customOption != null) RbsCollectors.valueOf(customOption) else getDefaultCollector()
    return CloudCompletionKitSettings(
      language = RbsLanguage.getInstance(),
      isEnabledByDefault = true,
      contextCollectionStrategyName = collector.id,
      controlModelState = ControlModelState.SILENT,
    )
  }

  override fun prefersMellum(request: CloudCompletionRequest) = false

  override val enclosures: MLCompletionEnclosuresSupporter by lazy { RbsEnclosuresSupporter() }
  override val multilineSupporter: MLCompletionMultilineSupporter by lazy { RbsMultilineSupporter() }
  override val stringLiteralSupporter: MLCompletionStringLiteralSupporter by lazy { RbsStringLiteralSupporter() }
  /**
   * The enricher gets the same lazily created string-literal supporter instance that the kit
   * exposes, so both use one object.
   */
  override val suggestionEnricher: SuggestionEnricher by lazy { RbsSuggestionEnricher(stringLiteralSupporter) }
}
