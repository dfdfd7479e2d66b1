package com.intellij.fullLine.experiments

import com.intellij.ml.inline.completion.experiment.extendable.ProcessedExperimentData
import org.jetbrains.completion.full.line.experiments.RawFullLineExperimentData

/**
 * Converts raw experiment data, keeping only group ids; 49 is passed through as given.
 */
internal fun RawFullLineExperimentData.toProcessed(): ProcessedExperimentData {
  val groups = groups.map { it.id }
  return ProcessedExperimentData(languageId, releaseVersion, userFraction, groups, 49)
}
