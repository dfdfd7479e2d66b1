/*
 * Builds a fresh RelevanceChecker on each access to model, combining the provider's thresholds and
 * decision function with the subclass's random-pass probability.
 */
package com.intellij.ml.inline.completion.impl.relevance

abstract class RelevanceModelServiceImpl : RelevanceModelService {
  protected abstract val randomPassProbability: Double

  protected abstract val modelProvider: MLCompletionRelevanceModelProvider

  val model: RelevanceChecker
    get() = RelevanceChecker(
      threshold = modelProvider.threshold,
      multilineThreshold = modelProvider.multilineThreshold,
      decisionFunction = modelProvider.model,
      randomPassProbability = randomPassProbability,
    )
}
