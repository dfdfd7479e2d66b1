/*
 * Plugs C# support into the full-line inline completion framework by overriding the base language
 * supporter's configuration. It supplies a bundled model setting, default language settings, a
 * formatter factory and C#-specific helpers for string literals, imports, suggestion enrichment,
 * enclosures and multiline completions. The helpers and the filter service are built lazily, so
 * only those the framework actually reads get created.
 */
package com.intellij.fullLine.rider.csharp

import com.intellij.fullLine.rider.csharp.relevance.models.CSharpInlineFilterModelService
import com.intellij.ml.inline.completion.features.autoimport.ImportFixer
import com.intellij.ml.inline.completion.features.correctness.SuggestionEnricher
import com.intellij.ml.inline.completion.impl.kit.MLCompletionEnclosuresSupporter
import com.intellij.ml.inline.completion.impl.kit.MLCompletionMultilineSupporter
import com.intellij.ml.inline.completion.impl.kit.MLCompletionStringLiteralSupporter
import com.intellij.ml.inline.completion.impl.kit.MultilinePolicyType
import com.intellij.ml.inline.completion.impl.relevance.FilterModelState
import com.intellij.ml.inline.completion.impl.relevance.RelevanceModelService
import com.intellij.ml.inline.completion.rider.csharp.CSharpEnclosuresSupporter
import com.intellij.ml.inline.completion.rider.csharp.CSharpImportFixer
import com.intellij.ml.inline.completion.rider.csharp.CSharpMultilineSupporter
import com.intellij.ml.inline.completion.rider.csharp.CSharpProtocolSuggestionEnricher
import com.intellij.ml.inline.completion.rider.csharp.CSharpStringLiteralSupporter
import com.intellij.util.PlatformUtils
import com.jetbrains.rider.languages.fileTypes.csharp.CSharpLanguage
import org.jetbrains.completion.full.line.language.CodeFormatter
import org.jetbrains.completion.full.line.language.LangState
import org.jetbrains.completion.full.line.language.ModelSettings
import org.jetbrains.completion.full.line.language.RAGSettings
import org.jetbrains.completion.full.line.language.formatters.TextFormatter
import org.jetbrains.completion.full.line.language.supporters.BaseFullLineLanguageSupporter
import org.jetbrains.completion.full.line.language.supporters.FormatterType
import org.jetbrains.completion.full.line.language.supporters.FullLineLanguageSettings
import org.jetbrains.completion.full.line.language.supporters.MultilinePostProcessorType

class CSharpFullLineSupporter : BaseFullLineLanguageSupporter() {
  override val showInSettings = true
  override val langState = LangState(true)
  /**
   * The model is marked as bundled with retrieval-augmented context turned off by default; the
   * language passed first ties these settings to C#.
   */
  override val defaultModelSettings = ModelSettings(
    CSharpLanguage,
    modelVersion = "0.1.45-native-llama-bundle",
    modelPrefix = "c-sharp",
    bundled = true,
    ragSettings = RAGSettings(
      enabled = false,
      useCompletionContext = true
    )
  )

  /**
   * These defaults select the default filter model, multiline suggestions only where suitable,
   * indentation-based formatting and no multiline post-processing.
   */
  override val defaultLanguageSettings = FullLineLanguageSettings(
    filterModelState = FilterModelState.UseDefault,
    multilinePolicy = MultilinePolicyType.SUITABLE,
    formatterType = FormatterType.Indents,
    multilinePostProcessorType = MultilinePostProcessorType.Empty,
  )
  /**
   * Lazy creation means the service reads filterModelState from defaultLanguageSettings on first
   * access, which is UseDefault unless that property is overridden.
   */
  override val filterModelService: RelevanceModelService by lazy {
    CSharpInlineFilterModelService(defaultLanguageSettings.filterModelState)
  }

  /**
   * Every call wraps the given text formatter in a new C# code formatter rather than reusing one
   * instance.
   */
  override val formatterFactory: (TextFormatter) -> CodeFormatter = { CSharpCodeFormatter(it) }

  /**
   * Evaluated once when the supporter is constructed, so the model refresh on startup happens only
   * inside Rider.
   */
  override val shouldRefreshModelOnStartup = PlatformUtils.isRider()

  /**
   * Each helper is instantiated on first use and then reused for the supporter's lifetime.
   */
  override val stringLiteralSupporter: MLCompletionStringLiteralSupporter by lazy { CSharpStringLiteralSupporter() }
  override val importFixer: ImportFixer by lazy { CSharpImportFixer() }
  override val suggestionEnricher: SuggestionEnricher by lazy { CSharpProtocolSuggestionEnricher() }
  override val enclosures: MLCompletionEnclosuresSupporter by lazy { CSharpEnclosuresSupporter() }
  override val multilineSupporter: MLCompletionMultilineSupporter by lazy { CSharpMultilineSupporter() }
}
