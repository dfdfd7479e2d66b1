/*
 * Sets up cloud inline completion for CSS. It lazily builds the CSS-specific enclosure, enricher,
 * multiline and filter-model helpers, and picks a context collector from a strategy name. The
 * default settings read that strategy from a registry key and fall back to the Rag collector. The
 * contextCollector getter then resolves the active settings' strategy name against the collectors.
 */
package com.intellij.ml.llm.css.completion.cloud

import com.intellij.lang.css.CSSLanguage
import com.intellij.ml.inline.completion.css.correctness.CssSuggestionEnricher
import com.intellij.ml.inline.completion.css.utils.CssEnclosuresSupporter
import com.intellij.ml.inline.completion.css.utils.CssMultilineSupporter
import com.intellij.ml.inline.completion.features.correctness.SuggestionEnricher
import com.intellij.ml.inline.completion.impl.ControlModelState
import com.intellij.ml.inline.completion.impl.kit.MLCompletionEnclosuresSupporter
import com.intellij.ml.inline.completion.impl.kit.MLCompletionMultilineSupporter
import com.intellij.ml.inline.completion.impl.kit.MLCompletionStringLiteralSupporter
import com.intellij.ml.inline.completion.impl.relevance.RelevanceModelService
import com.intellij.ml.llm.completion.cloud.context.mainEditor.ContextCollector
import com.intellij.ml.llm.completion.cloud.kit.CloudCompletionKitSettings
import com.intellij.ml.llm.completion.cloud.kit.CloudCompletionLanguageKitBase
import com.intellij.ml.llm.css.completion.cloud.context.CssCollectors
import com.intellij.ml.llm.css.completion.cloud.relevance.model.CSSJetFilterModelService
import com.intellij.openapi.util.registry.Registry
import com.intellij.psi.css.impl.lexing.CssLexer
import com.intellij.util.text.nullize

open class BaseCssCloudCompletionKit : CloudCompletionLanguageKitBase() {
  open override val displayName: String = "CSS-like"

  open override val enclosures: MLCompletionEnclosuresSupporter by lazy {
    CssEnclosuresSupporter { CssLexer() }
  }

  open override val suggestionEnricher: SuggestionEnricher by lazy {
    // Built lazily on first access, so it uses whatever stringLiteralSupporter resolves to then,
    // which is EMPTY unless a subclass overrides it.
    CssSuggestionEnricher(stringLiteralSupporter)
  }

  open override val multilineSupporter: MLCompletionMultilineSupporter by lazy {
    CssMultilineSupporter()
  }

  open override val filterModelService: RelevanceModelService by lazy {
    // Evaluated once, so the filter model keeps the registry-derived settings from its first
    // access even if the registry changes later.
    CSSJetFilterModelService(defaultLanguageSettings.filterModelState)
  }

  private val defaultCollector = CssCollectors.Rag

  /**
   * Recomputed on every access, so a changed strategy name takes effect without rebuilding the
   * kit.
   */
  open override val contextCollector: ContextCollector
    get() {
      val strategyName = languageSettings.contextCollectionStrategyName
      // Matches either the enum name or its id; a null or unknown name matches nothing and yields
      // Rag.
      return CssCollectors.entries.firstOrNull {
        it.name == strategyName || it.id == strategyName
      } ?: defaultCollector
    }

  open override val defaultLanguageSettings: CloudCompletionKitSettings
    get() {
    val id = Registry.get("completion.cloud.context.strategy.css").let { registry ->
      val registryOverridesState = registry.asOptions().isNotEmpty()
      // When the key defines options, the selected option wins over the raw string value.
      val strategy = if (registryOverridesState) registry.selectedOption else registry.asString()
      // An empty value becomes null and falls back to Rag; valueOf accepts only enum names, not
      // ids, and throws on anything else.
      strategy.nullize()?.let { CssCollectors.valueOf(it) }
    } ?: defaultCollector

    return CloudCompletionKitSettings(
      language = CSSLanguage.INSTANCE,
      true,
      contextCollectionStrategyName = id.id,
      controlModelState = ControlModelState.SILENT
    )
  }

  open override val stringLiteralSupporter: MLCompletionStringLiteralSupporter
    get() = MLCompletionStringLiteralSupporter.EMPTY
}
