/*
 * Configures cloud completion for JSON. It plugs JSON-specific multiline, enclosure and
 * correctness support into CloudCompletionLanguageKitBase, with no string-literal support, and
 * takes context from recently viewed files. The lazy members are created once per kit on first
 * use. The getter members are evaluated again on every read.
 */
package com.intellij.ml.llm.json.completion.cloud

import com.intellij.json.JsonLanguage
import com.intellij.ml.inline.completion.features.correctness.SuggestionEnricher
import com.intellij.ml.inline.completion.impl.kit.MLCompletionEnclosuresSupporter
import com.intellij.ml.inline.completion.impl.kit.MLCompletionMultilineSupporter
import com.intellij.ml.inline.completion.impl.kit.MLCompletionStringLiteralSupporter
import com.intellij.ml.llm.completion.cloud.context.mainEditor.ContextCollector
import com.intellij.ml.llm.completion.cloud.context.mainEditor.RecentlyViewedContextCollector
import com.intellij.ml.llm.completion.cloud.kit.CloudCompletionKitSettings
import com.intellij.ml.llm.completion.cloud.kit.CloudCompletionLanguageKitBase
import com.intellij.ml.llm.json.completion.cloud.corectness.JsonSuggestionEnricher

class JsonCloudCompletionKit: CloudCompletionLanguageKitBase() {
  override val defaultLanguageSettings: CloudCompletionKitSettings
    get() = CloudCompletionKitSettings(JsonLanguage.INSTANCE, true)

  override val multilineSupporter: MLCompletionMultilineSupporter by lazy {
    JsonMultilineSupporter()
  }

  override val stringLiteralSupporter: MLCompletionStringLiteralSupporter
    get() = MLCompletionStringLiteralSupporter.EMPTY

  override val enclosures: MLCompletionEnclosuresSupporter by lazy {
    JsonEnclosuresSupporter()
  }

  override val suggestionEnricher: SuggestionEnricher by lazy {
    // The enricher reads stringLiteralSupporter when it is first built, so it receives the EMPTY
    // supporter.
    JsonSuggestionEnricher(stringLiteralSupporter)
  }

  /**
   * The collector is referenced as an existing value rather than constructed, so every kit shares
   * the same instance.
   */
  override val contextCollector: ContextCollector by lazy { RecentlyViewedContextCollector }

  override val isExperimental: Boolean
    get() = false
}
