package com.intellij.ml.llm.experiments

import com.intellij.ml.llm.completion.cloud.experiments.AIExperiment
import com.intellij.ml.llm.completion.cloud.experiments.CommonExperiments
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import java.util.concurrent.ConcurrentHashMap

/**
 * Remembers the experiment group of cloud completion per language and logs it when it first
 * becomes known or changes.
 */
@Service
class AIAExperimentStatus {
  private val groups = ConcurrentHashMap<String, Int>()

  fun logGroupFor(languageId: String, experiment: AIExperiment?) {
    // A null experiment is stored as NoExperiment's id 0, so leaving an experiment is logged as a
    // change too.
    val group = (experiment ?: CommonExperiments.NoExperiment).id
    // put returns the previous group, which is null the first time. The log fires once per
    // language and then only when the group changes.
    if (groups.put(languageId, group) != group) {
      LOG.info("Cloud completion experiment group of $languageId: $group")
    }
  }

  companion object {
    private val LOG = Logger.getInstance(AIAExperimentStatus::class.java)

    fun getInstance(): AIAExperimentStatus = service()
  }
}
