/*
 * Supplies the Rust-specific pieces of cloud inline completion by filling in the properties of a
 * shared language-kit base. Most helpers are Rust objects assigned directly. The suggestion
 * enricher, multiline supporter and filter model are instead built lazily on first use from other
 * properties of this kit. The enricher gets the string literal supporter, the multiline supporter
 * gets the enclosures' definition, and the filter model gets the state held in the default
 * settings.
 */
package com.intellij.ml.llm.rust.completion

import com.intellij.ml.inline.completion.features.correctness.SuggestionEnricher
import com.intellij.ml.inline.completion.impl.kit.MLCompletionEnclosuresSupporterBase
import com.intellij.ml.inline.completion.impl.kit.MLCompletionMultilineSupporter
import com.intellij.ml.inline.completion.impl.kit.MLCompletionStringLiteralSupporter
import com.intellij.ml.inline.completion.impl.relevance.RelevanceModelService
import com.intellij.ml.inline.completion.rust.RsEnclosuresSupporter
import com.intellij.ml.inline.completion.rust.RsImportFixer
import com.intellij.ml.inline.completion.rust.RsMLCompletionLanguageKit
import com.intellij.ml.inline.completion.rust.RsMultilineSupporter
import com.intellij.ml.inline.completion.rust.RsStringLiteralSupporter
import com.intellij.ml.inline.completion.rust.RsSuggestionEnricher
import com.intellij.ml.llm.completion.cloud.context.mainEditor.ContextCollector
import com.intellij.ml.llm.completion.cloud.context.mainEditor.RecentlyViewedContextCollector
import com.intellij.ml.llm.completion.cloud.kit.CloudCompletionKitSettings
import com.intellij.ml.llm.completion.cloud.kit.CloudCompletionLanguageKitBase
import com.intellij.ml.llm.rust.completion.relevance.model.RustJetFilterModelService
import org.rust.lang.RsLanguage

class RsCloudCompletionKit : CloudCompletionLanguageKitBase(), RsMLCompletionLanguageKit {
  /**
   * A custom getter, so each read builds a new settings object with Rust enabled by default.
   */
  override val defaultLanguageSettings: CloudCompletionKitSettings
    get() = CloudCompletionKitSettings(language = RsLanguage,
                                       isEnabledByDefault = true)

  /**
   * Lazy because stringLiteralSupporter is declared below and is not yet assigned when this line
   * would otherwise run during construction.
   */
  override val suggestionEnricher: SuggestionEnricher by lazy { RsSuggestionEnricher(this, stringLiteralSupporter) }

  override val importFixer: RsImportFixer = RsImportFixer

  override val stringLiteralSupporter: MLCompletionStringLiteralSupporter = RsStringLiteralSupporter

  override val enclosures: MLCompletionEnclosuresSupporterBase by lazy { RsEnclosuresSupporter }

  override val multilineSupporter: MLCompletionMultilineSupporter by lazy {
    RsMultilineSupporter(enclosures.definition)
  }

  override val contextCollector: ContextCollector get() = RecentlyViewedContextCollector

  /**
   * Reads defaultLanguageSettings once, at first use, so the model keeps the filter state of that
   * single settings instance.
   */
  override val filterModelService: RelevanceModelService by lazy {
    RustJetFilterModelService(
      defaultLanguageSettings.filterModelState
    )
  }
}
