/*
 * Configures cloud inline completion for SQL, enabled by default with relaxed multiline handling.
 * The context strategy name is chosen from a registry override or the schema-and-RAG default. The
 * contextCollector getter turns the stored strategy name back into a collector, passing the same
 * default as the fallback. Multiline suggestions are always supported, the empty string-literal
 * supporter is used, and suggestions go through the SQL enricher.
 */
package com.intellij.ml.llm.sql.completion.cloud

import com.intellij.ml.inline.completion.features.correctness.SuggestionEnricher
import com.intellij.ml.inline.completion.impl.kit.MLCompletionMultilineSupporter
import com.intellij.ml.inline.completion.impl.kit.MLCompletionStringLiteralSupporter
import com.intellij.ml.llm.completion.cloud.context.mainEditor.ContextCollector
import com.intellij.ml.llm.completion.cloud.context.mainEditor.ContextCollectorUtils
import com.intellij.ml.llm.completion.cloud.kit.CloudCompletionKitSettings
import com.intellij.ml.llm.completion.cloud.kit.CloudCompletionLanguageKitBase
import com.intellij.ml.llm.sql.completion.cloud.enrichment.SqlSuggestionEnricher
import com.intellij.sql.psi.SqlLanguage

class SqlCloudCompletionKit : CloudCompletionLanguageKitBase() {
  override val defaultLanguageSettings: CloudCompletionKitSettings
    get() = CloudCompletionKitSettings(
      language = SqlLanguage.INSTANCE,
      isEnabledByDefault = true,
      relaxedMultiLine = true,
      // the registry value, when set, overrides the default collector
      contextCollectionStrategyName = ContextCollectorUtils.selectWithOverrides(
        "completion.cloud.context.strategy.sql",
        getDefaultCollector()
      ).name,
    )

  /**
   * One default shared by the settings and the collector lookup, so both agree when nothing is
   * overridden.
   */
  private fun getDefaultCollector() = SqlCollectors.SchemaAndRag

  override val contextCollector: ContextCollector
    get() {
      return with(ContextCollectorUtils) {
        // Resolves the collector named in languageSettings, passing getDefaultCollector as the
        // fallback.
        languageSettings.findForNameOrDefault(getDefaultCollector())
      }
    }

  override val multilineSupporter: MLCompletionMultilineSupporter
    get() = MLCompletionMultilineSupporter.ALWAYS

  override val stringLiteralSupporter: MLCompletionStringLiteralSupporter
    get() = MLCompletionStringLiteralSupporter.EMPTY

  override val suggestionEnricher: SuggestionEnricher
    get() = SqlSuggestionEnricher
}
