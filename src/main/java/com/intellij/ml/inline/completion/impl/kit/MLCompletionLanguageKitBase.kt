/*
 * Gives language kits no-op defaults for everything except languageSettings, multilineSupporter
 * and stringLiteralSupporter, which subclasses must provide.
 */
package com.intellij.ml.inline.completion.impl.kit

import com.intellij.ml.inline.completion.features.autoimport.ImportFixer
import com.intellij.ml.inline.completion.features.correctness.SuggestionEnricher
import com.intellij.ml.inline.completion.impl.postprocessing.MLCompletionPipelineConfigurator
import com.intellij.ml.inline.completion.impl.relevance.RelevanceModelService
import com.intellij.ml.inline.completion.trigger.TriggerModel

abstract class MLCompletionLanguageKitBase: MLCompletionLanguageKit {

  override val importFixer: ImportFixer = ImportFixer.EMPTY

  /**
   * Each kit instance gets its own supporter using the default brackets and quotes.
   */
  override val enclosures: MLCompletionEnclosuresSupporter = MLCompletionEnclosuresSupporterBase()

  /**
   * A getter, so the Empty enricher is read on each access instead of being stored in a field.
   */
  override val suggestionEnricher: SuggestionEnricher
    get() = SuggestionEnricher.Empty

  override val pipelineConfigurator: MLCompletionPipelineConfigurator = MLCompletionPipelineConfigurator.Empty

  /**
   * Built on first use; the base supporter skips only comment locations.
   */
  override val skipLocation: MLCompletionSkipLocationSupporter by lazy { MLCompletionSkipLocationSupporter.Base() }

  override val filterModelService: RelevanceModelService = RelevanceModelService.EMPTY

  /**
   * Null means this language has no trigger model.
   */
  override val triggerModel: TriggerModel? = null
}
