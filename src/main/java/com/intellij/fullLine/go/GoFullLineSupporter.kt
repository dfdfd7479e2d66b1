/*
 * Configures Go inline full-line completion by overriding the base supporter's hooks: default
 * model and language settings, the relevance filter model, code formatting, multiline handling,
 * import fixing and suggestion enrichment. Several services are built lazily, on first access,
 * from values declared here. The filter model reads its state from defaultLanguageSettings, and
 * the enricher receives the empty string-literal supporter.
 */
package com.intellij.fullLine.go

import com.goide.GoLanguage
import com.intellij.fullLine.go.relevance.models.GoInlineFilterModelService
import com.intellij.ml.inline.completion.features.autoimport.ImportFixer
import com.intellij.ml.inline.completion.features.correctness.SuggestionEnricherBase
import com.intellij.ml.inline.completion.go.GoImportFixer
import com.intellij.ml.inline.completion.go.GoMultilineSupporter
import com.intellij.ml.inline.completion.go.GoSuggestionEnricher
import com.intellij.ml.inline.completion.impl.kit.MLCompletionMultilineSupporter
import com.intellij.ml.inline.completion.impl.kit.MLCompletionStringLiteralSupporter
import com.intellij.ml.inline.completion.impl.relevance.FilterModelState
import com.intellij.ml.inline.completion.impl.relevance.RelevanceModelService
import com.intellij.openapi.project.Project
import com.intellij.util.PlatformUtils
import org.jetbrains.completion.full.line.language.CodeFormatter
import org.jetbrains.completion.full.line.language.LangState
import org.jetbrains.completion.full.line.language.ModelSettings
import org.jetbrains.completion.full.line.language.RAGSettings
import org.jetbrains.completion.full.line.language.formatters.TextFormatter
import org.jetbrains.completion.full.line.language.supporters.BaseFullLineLanguageSupporter
import org.jetbrains.completion.full.line.language.supporters.FullLineLanguageSettings
import org.jetbrains.completion.full.line.services.FullLineServiceScope

class GoFullLineSupporter : BaseFullLineLanguageSupporter() {
  /**
   * Refresh on startup is true only when PlatformUtils reports the Go IDE, and false in any other
   * host IDE.
   */
  override val shouldRefreshModelOnStartup: Boolean = PlatformUtils.isGoIde()

  override val showInSettings: Boolean = true
  override val langState: LangState = LangState(true)

  /**
   * RAG is configured at two levels: the model-level enableRag flag, and a nested RAGSettings that
   * is disabled but marked for multiline use.
   */
  override val defaultModelSettings: ModelSettings = ModelSettings(
    language = GoLanguage.INSTANCE,
    modelVersion = "0.1.39-native-llama-bundle",
    enableRag = true,
    ragSettings = RAGSettings(enabled = false, useInMultiline = true)
  )

  override val defaultLanguageSettings: FullLineLanguageSettings = FullLineLanguageSettings(
    filterModelState = FilterModelState.UseDefault
  )

  /**
   * Created on first access, using the UseDefault filter state from defaultLanguageSettings.
   */
  override val filterModelService: RelevanceModelService by lazy {
    GoInlineFilterModelService(defaultLanguageSettings.filterModelState)
  }
  /**
   * Each call wraps the given TextFormatter in a new GoCodeFormatter.
   */
  override val formatterFactory: (TextFormatter) -> CodeFormatter = { GoCodeFormatter(it) }
  /**
   * Go gets no dedicated string-literal handling, and this EMPTY supporter is the one passed to
   * the suggestion enricher.
   */
  override val stringLiteralSupporter: MLCompletionStringLiteralSupporter = MLCompletionStringLiteralSupporter.EMPTY
  override val multilineSupporter: MLCompletionMultilineSupporter by lazy { GoMultilineSupporter() }

  override val importFixer: ImportFixer by lazy {
    // The fixer receives a function from project to its full-line scope rather than one fixed
    // scope, so the scope is looked up per project.
    GoImportFixer { project: Project -> FullLineServiceScope.fullLineProjectScope(project) }
  }

  override val suggestionEnricher: SuggestionEnricherBase by lazy {
    GoSuggestionEnricher(stringLiteralSupporter)
  }
}
