/*
 * Picks the full-line experiment group for a language. Each raw experiment from the language's
 * connector is converted to ProcessedExperimentData, and ExperimentStatusManager chooses one of
 * them. The matching group is then looked up in the raw data.
 */
package com.intellij.fullLine.experiments

import com.intellij.lang.Language
import com.intellij.ml.inline.completion.NightlySupport
import com.intellij.ml.inline.completion.experiment.extendable.ExperimentStatusManager
import com.intellij.ml.inline.completion.experiment.extendable.ProcessedExperimentData
import org.jetbrains.completion.full.line.experiments.FullLineExperiment
import org.jetbrains.completion.full.line.experiments.FullLineExperimentConnector
import org.jetbrains.completion.full.line.experiments.FullLineExperimentFetcher
import org.jetbrains.completion.full.line.experiments.RawFullLineExperimentData

internal fun RawFullLineExperimentData.toProcessed(): ProcessedExperimentData {
  // Only group ids are passed on, so each raw group object is recovered later by id.
  val groups = groups.map { it.id }
  return ProcessedExperimentData(languageId, releaseVersion, userFraction, groups, 49)
}

/**
 * The group of the experiment that the status manager picks among those the language's connector declares, when
 * the user's bucket puts them in one; nightly builds take part in none.
 */
internal class FullLineExperimentFetcherImpl : FullLineExperimentFetcher {
  /**
   * Returns null on nightly builds, when the language has no experiments, when none is preferred,
   * or when the user is outside the chosen experiment.
   */
  override fun getExperimentGroup(language: Language): FullLineExperiment? {
    if (NightlySupport.isNightly()) return null
    val raw = FullLineExperimentConnector.getExperiments(language) ?: return null
    val processed = raw.map { it.toProcessed() }
    val manager = ExperimentStatusManager.getInstance()
    val chosen = manager.findPreferableExperiment(processed) ?: return null
    val group = manager.getExperimentInfo(chosen).takeIf { it.inExperiment() }?.experimentNumber ?: return null
    // Relies on map keeping order, so the chosen entry's index in processed is also its index in
    // raw; if two processed entries are equal, indexOf returns the first one.
    return raw[processed.indexOf(chosen)].groups.firstOrNull { it.id == group }
  }
}
