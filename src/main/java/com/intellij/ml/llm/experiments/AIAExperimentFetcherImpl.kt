/*
 * Returns the experiment group that the current user is assigned to for a language. It returns
 * null on nightly builds, when there is no experiment data or no preferable experiment, or when
 * the user is outside the experiment. Raw data is converted to processed form for
 * ExperimentStatusManager, and its chosen experiment is matched back to the raw record to find the
 * group.
 */
package com.intellij.ml.llm.experiments

import com.intellij.lang.Language
import com.intellij.ml.inline.completion.NightlySupport
import com.intellij.ml.inline.completion.experiment.extendable.ExperimentStatusManager
import com.intellij.ml.llm.completion.cloud.experiments.AIAExperimentFetcher
import com.intellij.ml.llm.completion.cloud.experiments.AIExperiment
import com.intellij.ml.llm.completion.cloud.experiments.AIExperimentConnector
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
class AIAExperimentFetcherImpl : AIAExperimentFetcher {
  override fun getExperimentGroup(language: Language): AIExperiment? {
    if (NightlySupport.isNightly()) return null

    val languageId = language.id
    val rawExperimentData = AIExperimentConnector.getExperiments(language = language) ?: return null
    val processedExperiments = rawExperimentData.map { it.toProcessed() }

    val preferableExperiment = ExperimentStatusManager.getInstance().findPreferableExperiment(processedExperiments) ?: return null
    val experimentInfo = ExperimentStatusManager.getInstance().getExperimentInfo(preferableExperiment)
    // Null when the user is not in the experiment, so the group search below finds nothing.
    val experimentGroup = experimentInfo.takeIf { it.inExperiment() }?.experimentNumber
    val aiExperiment = rawExperimentData.find {data ->
      data.languageId == preferableExperiment.language &&
      data.releaseVersion == preferableExperiment.targetVersion &&
      data.isEAP == preferableExperiment.isEAP
    }?.groups?.firstOrNull {group ->
      experimentGroup != null && group.id == experimentGroup
    }
    // Null results are logged too, but the early returns above skip logging.
    AIAExperimentStatus.getInstance().logGroupFor(languageId, aiExperiment)

    return aiExperiment
  }
}
