/*
 * Configures Rust for full-line ML completion by overriding base-supporter defaults and wiring in
 * Rust-specific helpers. The default model settings enable retrieval, and the filter state set in
 * the language settings is later read by the filter model service. Several helpers are created
 * lazily on first access. The multiline supporter reads the enclosures supporter's definition, so
 * first reading it also initializes enclosures.
 */
package com.intellij.fullLine.rust

import com.intellij.ml.inline.completion.features.correctness.SuggestionEnricher
import com.intellij.ml.inline.completion.impl.kit.MLCompletionEnclosuresSupporterBase
import com.intellij.ml.inline.completion.impl.kit.MLCompletionMultilineSupporter
import com.intellij.ml.inline.completion.impl.kit.MLCompletionStringLiteralSupporter
import com.intellij.ml.inline.completion.impl.relevance.FilterModelState
import com.intellij.ml.inline.completion.impl.relevance.RelevanceModelService
import com.intellij.ml.inline.completion.rust.RsEnclosuresSupporter
import com.intellij.ml.inline.completion.rust.RsImportFixer
import com.intellij.ml.inline.completion.rust.RsMLCompletionLanguageKit
import com.intellij.ml.inline.completion.rust.RsMultilineSupporter
import com.intellij.ml.inline.completion.rust.RsStringLiteralSupporter
import com.intellij.ml.inline.completion.rust.RsSuggestionEnricher
import com.intellij.util.PlatformUtils
import org.jetbrains.completion.full.line.language.CodeFormatter
import org.jetbrains.completion.full.line.language.LangState
import org.jetbrains.completion.full.line.language.ModelSettings
import org.jetbrains.completion.full.line.language.RAGSettings
import org.jetbrains.completion.full.line.language.formatters.TextFormatter
import org.jetbrains.completion.full.line.language.supporters.BaseFullLineLanguageSupporter
import org.jetbrains.completion.full.line.language.supporters.FullLineLanguageSettings
import org.rust.lang.RsLanguage

@Suppress("UnstableApiUsage")
class RsFullLineSupporter: BaseFullLineLanguageSupporter(), RsMLCompletionLanguageKit {

  /**
   * Each call wraps the given TextFormatter in a new RsCodeFormatter, so every formatter instance
   * gets its own Rust formatter.
   */
  override val formatterFactory: (TextFormatter) -> CodeFormatter = { textFormatter: TextFormatter -> RsCodeFormatter(textFormatter) }

  override val showInSettings = true

  override val langState = LangState(true)

  // Bundled local llama model for Rust
  override val defaultModelSettings: ModelSettings = ModelSettings(
    RsLanguage,
    "0.1.41-native-llama-bundle",
    enableRag = true,
    ragSettings = RAGSettings(false, enabledByDefault = true),
  )

  override val defaultLanguageSettings: FullLineLanguageSettings = FullLineLanguageSettings(
    filterModelState = FilterModelState.UseVersion2,
  )

  /**
   * Evaluated once when the supporter is constructed, so the startup refresh applies only when the
   * running platform is RustRover.
   */
  override val shouldRefreshModelOnStartup = PlatformUtils.isRustRover()

  override val importFixer = RsImportFixer

  override val stringLiteralSupporter: MLCompletionStringLiteralSupporter = RsStringLiteralSupporter

  /**
   * Lazy, so `this` is passed to the enricher only after construction has finished and the string
   * literal supporter is assigned.
   */
  override val suggestionEnricher: SuggestionEnricher by lazy { RsSuggestionEnricher(this, stringLiteralSupporter) }

  override val enclosures: MLCompletionEnclosuresSupporterBase by lazy { RsEnclosuresSupporter }

  /**
   * Built from defaultLanguageSettings, so the service receives FilterModelState.UseVersion2
   * unless that property is overridden.
   */
  override val filterModelService: RelevanceModelService by lazy { RsInlineFilterModelService(defaultLanguageSettings.filterModelState) }

  /**
   * Reading enclosures.definition here forces the lazy enclosures property to initialize first.
   */
  override val multilineSupporter: MLCompletionMultilineSupporter by lazy { RsMultilineSupporter(enclosures.definition) }
}
