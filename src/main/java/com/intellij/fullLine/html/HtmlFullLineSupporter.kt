/*
 * Registers HTML as a full-line completion language by extending the base supporter and filling in
 * its defaults and helper objects. The model defaults name the HTML language, a native bundle, the
 * html uast and token streaming, and they keep RAG disabled. The language defaults pick the
 * default filter model. Helpers are created lazily on first access. The suggestion enricher is
 * built from stringLiteralSupporter, and the filter model service is built from
 * defaultLanguageSettings.
 */
package com.intellij.fullLine.html

import com.intellij.fullLine.html.relevance.models.HtmlInlineFilterModelService
import com.intellij.lang.html.HTMLLanguage
import com.intellij.ml.inline.completion.features.correctness.SuggestionEnricherBase
import com.intellij.ml.inline.completion.html.HtmlEnclosuresSupporter
import com.intellij.ml.inline.completion.html.HtmlStringLiteralSupporter
import com.intellij.ml.inline.completion.html.correctness.HtmlSuggestionEnricher
import com.intellij.ml.inline.completion.html.utils.HtmlMultilineSupporter
import com.intellij.ml.inline.completion.impl.kit.MLCompletionEnclosuresSupporter
import com.intellij.ml.inline.completion.impl.kit.MLCompletionMultilineSupporter
import com.intellij.ml.inline.completion.impl.kit.MLCompletionSkipLocationSupporter
import com.intellij.ml.inline.completion.impl.kit.MLCompletionStringLiteralSupporter
import com.intellij.ml.inline.completion.impl.postprocessing.MLCompletionPipelineConfigurator
import com.intellij.ml.inline.completion.impl.relevance.FilterModelState
import com.intellij.ml.inline.completion.impl.relevance.RelevanceModelService
import com.intellij.ml.inline.completion.web.xml.XmlPipelineConfigurator
import com.intellij.util.PlatformUtils
import org.jetbrains.completion.full.line.language.CodeFormatter
import org.jetbrains.completion.full.line.language.LangState
import org.jetbrains.completion.full.line.language.ModelSettings
import org.jetbrains.completion.full.line.language.RAGSettings
import org.jetbrains.completion.full.line.language.formatters.TextFormatter
import org.jetbrains.completion.full.line.language.supporters.BaseFullLineLanguageSupporter
import org.jetbrains.completion.full.line.language.supporters.FullLineLanguageSettings

private class HtmlFullLineSupporter() : BaseFullLineLanguageSupporter() {
  override val showInSettings: Boolean = true

  /**
   * RAG stays disabled here even though lookForBreadcrumbs is set to true.
   */
  override val defaultModelSettings = ModelSettings(
    language = HTMLLanguage.INSTANCE,
    modelVersion = "0.1.12-native-llama-bundle",
    uast = "html",
    supportsTokenStreaming = true,
    ragSettings = RAGSettings(
      enabled = false,
      lookForBreadcrumbs = true,
    ),
  )
  /**
   * Only filterModelState is given, so every other language setting takes its constructor default.
   */
  override val defaultLanguageSettings: FullLineLanguageSettings =
    FullLineLanguageSettings(filterModelState = FilterModelState.UseDefault)
  /**
   * This is evaluated once at construction, so it is true only when the platform is WebStorm.
   */
  override val shouldRefreshModelOnStartup: Boolean = PlatformUtils.isWebStorm()
  override val langState: LangState = LangState()
  /**
   * Each TextFormatter passed in is wrapped in a new HtmlCodeFormatter.
   */
  override val formatterFactory: (formatter: TextFormatter) -> CodeFormatter = { HtmlCodeFormatter(it) }

  override val enclosures: MLCompletionEnclosuresSupporter by lazy { HtmlEnclosuresSupporter() }
  override val stringLiteralSupporter: MLCompletionStringLiteralSupporter by lazy {
    HtmlStringLiteralSupporter()
  }

  /**
   * This uses the base skip-location supporter rather than an HTML-specific one.
   */
  override val skipLocation: MLCompletionSkipLocationSupporter by lazy { MLCompletionSkipLocationSupporter.Base() }
  /**
   * The lazy stringLiteralSupporter yields one instance, so the enricher and that property share
   * the same object.
   */
  override val suggestionEnricher: SuggestionEnricherBase by lazy { HtmlSuggestionEnricher(stringLiteralSupporter) }
  override val multilineSupporter: MLCompletionMultilineSupporter by lazy { HtmlMultilineSupporter() }
  /**
   * The XML pipeline configurator object is reused for HTML.
   */
  override val pipelineConfigurator: MLCompletionPipelineConfigurator by lazy { XmlPipelineConfigurator }
  /**
   * Built on first access from defaultLanguageSettings.filterModelState, which is declared above
   * as UseDefault. Changing that default changes the state this service is built with.
   */
  override val filterModelService: RelevanceModelService by lazy {
    HtmlInlineFilterModelService(defaultLanguageSettings.filterModelState)
  }
}
