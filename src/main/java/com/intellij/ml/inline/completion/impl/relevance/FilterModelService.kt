/*
 * Relevance model service whose checker randomly passes one percent of proposals.
 */
package com.intellij.ml.inline.completion.impl.relevance

abstract class FilterModelService : RelevanceModelServiceImpl() {
  override val randomPassProbability: Double
    get() = 0.01
}
