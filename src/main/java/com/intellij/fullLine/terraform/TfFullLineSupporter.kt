/*
 * Wires Terraform into full line completion by supplying its language state, model and language
 * defaults, and the Terraform helpers for formatting, string literals, enclosures, multiline
 * handling and relevance filtering. The helper properties are lazy, so each is built on first
 * access and then reused. The suggestion enricher shares the same string literal supporter
 * instance, and the filter model service picks its model provider from the filter state in the
 * default language settings.
 */
package com.intellij.fullLine.terraform

import com.intellij.fullLine.terraform.relevance.models.TfInlineFilterModelService
import com.intellij.ml.inline.completion.features.correctness.SuggestionEnricher
import com.intellij.ml.inline.completion.impl.kit.MLCompletionEnclosuresSupporter
import com.intellij.ml.inline.completion.impl.kit.MLCompletionMultilineSupporter
import com.intellij.ml.inline.completion.impl.kit.MLCompletionStringLiteralSupporter
import com.intellij.ml.inline.completion.impl.kit.MultilinePolicyType
import com.intellij.ml.inline.completion.impl.relevance.FilterModelState
import com.intellij.ml.inline.completion.impl.relevance.RelevanceModelService
import com.intellij.ml.inline.completion.terraform.TfEnclosuresSupporter
import com.intellij.ml.inline.completion.terraform.TfMultilineSupporter
import com.intellij.ml.inline.completion.terraform.TfStringLiteralSupporter
import com.intellij.ml.inline.completion.terraform.correctness.TfSuggestionEnricher
import com.intellij.util.PlatformUtils
import org.intellij.terraform.config.TerraformLanguage
import org.jetbrains.completion.full.line.language.CodeFormatter
import org.jetbrains.completion.full.line.language.LangState
import org.jetbrains.completion.full.line.language.ModelSettings
import org.jetbrains.completion.full.line.language.RAGSettings
import org.jetbrains.completion.full.line.language.formatters.TextFormatter
import org.jetbrains.completion.full.line.language.supporters.BaseFullLineLanguageSupporter
import org.jetbrains.completion.full.line.language.supporters.FormatterType
import org.jetbrains.completion.full.line.language.supporters.FullLineLanguageSettings
import org.jetbrains.completion.full.line.language.supporters.MultilinePostProcessorType

class TfFullLineSupporter: BaseFullLineLanguageSupporter()  {
  override val langState = LangState(
    enabled = true
  )

  /**
   * Each call wraps the given text formatter in a new Terraform code formatter.
   */
  override val formatterFactory: (TextFormatter) -> CodeFormatter = { processor: TextFormatter -> TfCodeFormatter(processor)}

  override val showInSettings: Boolean = true

  /**
   * Computed once when the supporter is constructed; true only when the platform check reports the
   * running product as IntelliJ IDEA.
   */
  override val shouldRefreshModelOnStartup: Boolean = PlatformUtils.isIntelliJ()

  /**
   * Uses a bundled model with retrieval augmentation turned off.
   */
  override val defaultModelSettings: ModelSettings = ModelSettings(
    language = TerraformLanguage,
    modelVersion = "0.1.20-native-llama-bundle",
    bundled = true,
    ragSettings = RAGSettings(
      enabled = false,
      useLocalIndex = true
    )
  )

  override val defaultLanguageSettings: FullLineLanguageSettings = FullLineLanguageSettings(
    filterModelState = FilterModelState.UseDefault,
    multilinePolicy = MultilinePolicyType.SUITABLE,
    formatterType = FormatterType.Indents,
    multilinePostProcessorType = MultilinePostProcessorType.Empty
  )

  override val stringLiteralSupporter: MLCompletionStringLiteralSupporter by lazy { TfStringLiteralSupporter() }

  /**
   * Reads stringLiteralSupporter, so first access here also builds that lazy supporter.
   */
  override val suggestionEnricher: SuggestionEnricher by lazy { TfSuggestionEnricher(stringLiteralSupporter) }

  override val enclosures: MLCompletionEnclosuresSupporter by lazy { TfEnclosuresSupporter() }

  /**
   * With the default filter state UseDefault, the service ends up with the first-version Terraform
   * inline filter model provider.
   */
  override val filterModelService: RelevanceModelService by lazy { TfInlineFilterModelService(defaultLanguageSettings.filterModelState) }

  override val multilineSupporter: MLCompletionMultilineSupporter by lazy { TfMultilineSupporter() }

}
