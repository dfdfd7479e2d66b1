/*
 * Assembles the YAML-specific parts that the cloud completion base class asks for: context
 * collection, language settings, multiline and skip-location decisions, and suggestion enrichment.
 * On every access, the context collector is looked up through the YAML collector extension point.
 * When no extension supplies one, a lazily built YamlIou is used instead.
 */
package com.intellij.ml.llm.yaml.completion

import com.intellij.ml.inline.completion.features.correctness.SuggestionEnricherBase
import com.intellij.ml.inline.completion.impl.kit.MLCompletionMultilineSupporter
import com.intellij.ml.inline.completion.impl.kit.MLCompletionSkipLocationSupporter
import com.intellij.ml.inline.completion.impl.kit.MLCompletionStringLiteralSupporter
import com.intellij.ml.llm.completion.cloud.context.mainEditor.ContextCollector
import com.intellij.ml.llm.completion.cloud.kit.CloudCompletionKitSettings
import com.intellij.ml.llm.completion.cloud.kit.CloudCompletionLanguageKitBase
import com.intellij.ml.llm.yaml.completion.context.YamlContextCollectorProviderEP
import com.intellij.ml.llm.yaml.completion.context.YamlIou
import com.intellij.ml.llm.yaml.completion.correctness.YamlSuggestionEnricher
import org.jetbrains.yaml.YAMLLanguage

internal class YamlCloudCompletionKit : CloudCompletionLanguageKitBase() {
  /**
   * Built only on first use, so it costs nothing while an extension collector is available.
   */
  private val defaultCollector: ContextCollector by lazy { YamlIou() }

  /**
   * This is a getter rather than lazy, so a changed registry option or extension set takes effect
   * on the next request.
   */
  override val contextCollector: ContextCollector
    get() = YamlContextCollectorProviderEP.suitableContextCollector ?: defaultCollector

  override val defaultLanguageSettings: CloudCompletionKitSettings
    get() = CloudCompletionKitSettings(YAMLLanguage.INSTANCE, true)

  override val multilineSupporter: MLCompletionMultilineSupporter by lazy { YamlMultilineSupporter() }

  override val stringLiteralSupporter: MLCompletionStringLiteralSupporter get() = MLCompletionStringLiteralSupporter.EMPTY

  override val skipLocation: MLCompletionSkipLocationSupporter by lazy { YamlSkipLocationSupporter() }

  override val suggestionEnricher: SuggestionEnricherBase by lazy { YamlSuggestionEnricher() }
}
