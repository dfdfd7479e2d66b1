/*
 * Supplies the Go-specific pieces of cloud completion by overriding properties of
 * CloudCompletionLanguageKitBase. The default settings take their context strategy id from
 * ContextCollectorUtils.selectWithOverrides, with the Rag collector as the fallback, and set the
 * control model to silent. contextCollector then resolves the collector from languageSettings.
 * Settings and collector are recomputed on every read, while the supporters, enricher, import
 * fixer and filter service are built lazily, once per kit instance.
 */
package com.intellij.ml.llm.go.completion.cloud

import com.goide.GoLanguage
import com.intellij.ml.inline.completion.features.autoimport.ImportFixer
import com.intellij.ml.inline.completion.features.correctness.SuggestionEnricher
import com.intellij.ml.inline.completion.go.GoImportFixer
import com.intellij.ml.inline.completion.go.GoMultilineSupporter
import com.intellij.ml.inline.completion.go.GoSuggestionEnricher
import com.intellij.ml.inline.completion.impl.ControlModelState
import com.intellij.ml.inline.completion.impl.kit.MLCompletionMultilineSupporter
import com.intellij.ml.inline.completion.impl.kit.MLCompletionStringLiteralSupporter
import com.intellij.ml.inline.completion.impl.relevance.RelevanceModelService
import com.intellij.ml.llm.completion.cloud.context.mainEditor.ContextCollector
import com.intellij.ml.llm.completion.cloud.context.mainEditor.ContextCollectorUtils
import com.intellij.ml.llm.completion.cloud.kit.CloudCompletionKitSettings
import com.intellij.ml.llm.completion.cloud.kit.CloudCompletionLanguageKitBase
import com.intellij.ml.llm.completion.cloud.services.cloudCompletionProjectScope
import com.intellij.ml.llm.go.completion.cloud.context.GoCollectors
import com.intellij.ml.llm.go.completion.cloud.relevance.model.GoJetFilterModelService

class GoCloudCompletionKit : CloudCompletionLanguageKitBase() {
  /**
   * As a getter, each access builds a new settings object and reruns the override lookup; the lazy
   * filter service below reads it only once, at first use.
   */
  override val defaultLanguageSettings: CloudCompletionKitSettings
    get() = CloudCompletionKitSettings(
      GoLanguage.INSTANCE, true,
      contextCollectionStrategyName = ContextCollectorUtils.selectWithOverrides(
        "completion.cloud.context.strategy.go",
        defaultCollector
      ).id,
      controlModelState = ControlModelState.SILENT,
    )

  /**
   * Rag is the fallback both for the override key and for findForNameOrDefault, so changing it
   * shifts both defaults.
   */
  private val defaultCollector: GoCollectors
    get() = GoCollectors.Rag

  override val contextCollector: ContextCollector
    get() = with(ContextCollectorUtils) {
      languageSettings.findForNameOrDefault(defaultCollector)
    }

  override val multilineSupporter: MLCompletionMultilineSupporter by lazy {
    GoMultilineSupporter()
  }
  override val stringLiteralSupporter: MLCompletionStringLiteralSupporter
    get() = MLCompletionStringLiteralSupporter.EMPTY
  /**
   * Receives the EMPTY string literal supporter, read when this property is first used.
   */
  override val suggestionEnricher: SuggestionEnricher by lazy {
    GoSuggestionEnricher(stringLiteralSupporter)
  }
  override val importFixer: ImportFixer  by lazy {
    // Passes a function instead of a scope, so the project scope is looked up per project whenever
    // the fixer needs it.
    GoImportFixer { project -> cloudCompletionProjectScope(project) }
  }
  override val filterModelService: RelevanceModelService by lazy {
    GoJetFilterModelService(defaultLanguageSettings.filterModelState)
  }
}
