/*
 * Bundles everything one language contributes to inline completion: its settings, post-processing
 * fixers, filters and an optional trigger model.
 */
package com.intellij.ml.inline.completion.impl.kit

import com.intellij.ml.inline.completion.features.autoimport.ImportFixer
import com.intellij.ml.inline.completion.features.correctness.SuggestionEnricher
import com.intellij.ml.inline.completion.impl.postprocessing.MLCompletionPipelineConfigurator
import com.intellij.ml.inline.completion.impl.relevance.RelevanceModelService
import com.intellij.ml.inline.completion.trigger.TriggerModel

interface MLCompletionLanguageKit {

  // Settings
  val languageSettings: MLCompletionLanguageSettings

  // Additional fixers
  val importFixer: ImportFixer
  val multilineSupporter: MLCompletionMultilineSupporter
  val stringLiteralSupporter: MLCompletionStringLiteralSupporter
  val enclosures: MLCompletionEnclosuresSupporter

  // Filters
  val suggestionEnricher: SuggestionEnricher
  val pipelineConfigurator: MLCompletionPipelineConfigurator

  /**
   * Decides per location whether completion should be skipped, returning a reason when it should.
   */
  val skipLocation: MLCompletionSkipLocationSupporter
  val filterModelService: RelevanceModelService

  // Triggering
  val triggerModel: TriggerModel?
}
