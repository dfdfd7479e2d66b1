/*
 * Configures PHP full-line completion by overriding the base language supporter's defaults: model
 * settings with retrieval enabled, the default filter state, and PHP-specific helpers for
 * formatting, string literals, imports, suggestion enrichment and multiline handling. Most helpers
 * are created lazily on first access. The suggestion enricher reuses the same string literal
 * supporter instance rather than building its own.
 */
package com.intellij.fullLine.php.supporters

import com.intellij.fullLine.php.formatters.PhpCodeFormatter
import com.intellij.fullLine.php.relevance.models.PhpInlineFilterModelService
import com.intellij.ml.inline.completion.features.autoimport.ImportFixer
import com.intellij.ml.inline.completion.features.correctness.SuggestionEnricherBase
import com.intellij.ml.inline.completion.impl.kit.MLCompletionMultilineSupporter
import com.intellij.ml.inline.completion.impl.kit.MLCompletionStringLiteralSupporter
import com.intellij.ml.inline.completion.impl.relevance.FilterModelState
import com.intellij.ml.inline.completion.impl.relevance.RelevanceModelService
import com.intellij.ml.inline.completion.php.PhpImportFixer
import com.intellij.ml.inline.completion.php.PhpMultilineSupporter
import com.intellij.ml.inline.completion.php.PhpStringLiteralSupporter
import com.intellij.ml.inline.completion.php.correctness.PhpSuggestionEnricher
import com.intellij.util.PlatformUtils
import com.jetbrains.php.lang.PhpLanguage
import org.jetbrains.completion.full.line.language.CodeFormatter
import org.jetbrains.completion.full.line.language.LangState
import org.jetbrains.completion.full.line.language.ModelSettings
import org.jetbrains.completion.full.line.language.RAGSettings
import org.jetbrains.completion.full.line.language.formatters.TextFormatter
import org.jetbrains.completion.full.line.language.supporters.BaseFullLineLanguageSupporter
import org.jetbrains.completion.full.line.language.supporters.FullLineLanguageSettings

class PhpFullLineSupporter : BaseFullLineLanguageSupporter() {
  override val showInSettings: Boolean = true

  override val langState: LangState = LangState(true)

  /**
   * Pins a bundled model version and turns RAG on, with the first RAGSettings flag off and
   * deduplication on.
   */
  override val defaultModelSettings: ModelSettings =
    ModelSettings(PhpLanguage.INSTANCE, modelVersion = "0.1.40-native-llama-bundle",
                  enableRag = true,
                  ragSettings = RAGSettings(false, useDeduplication = true))

  override val defaultLanguageSettings: FullLineLanguageSettings =
    FullLineLanguageSettings(filterModelState = FilterModelState.UseDefault)

  /**
   * Built lazily from defaultLanguageSettings, so with UseDefault it gets the default PHP
   * provider, not V2. Changing that default changes the provider.
   */
  override val filterModelService: RelevanceModelService by lazy { PhpInlineFilterModelService(defaultLanguageSettings.filterModelState) }

  /**
   * Creates a new PHP code formatter around each text formatter passed in.
   */
  override val formatterFactory: (TextFormatter) -> CodeFormatter = { PhpCodeFormatter(it) }

  /**
   * The model is refreshed at startup only when running inside PhpStorm.
   */
  override val shouldRefreshModelOnStartup: Boolean = PlatformUtils.isPhpStorm()

  override val stringLiteralSupporter: MLCompletionStringLiteralSupporter by lazy { PhpStringLiteralSupporter() }

  override val importFixer: ImportFixer by lazy { PhpImportFixer() }

  /**
   * Passes this supporter and its lazily built string literal supporter, so first access here also
   * initializes stringLiteralSupporter.
   */
  override val suggestionEnricher: SuggestionEnricherBase by lazy { PhpSuggestionEnricher(this, stringLiteralSupporter) }

  override val multilineSupporter: MLCompletionMultilineSupporter by lazy { PhpMultilineSupporter() }
}
