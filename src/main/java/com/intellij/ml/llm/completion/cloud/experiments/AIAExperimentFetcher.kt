package com.intellij.ml.llm.completion.cloud.experiments

import com.intellij.lang.Language
import com.intellij.openapi.components.serviceOrNull

/**
 * Tells which experiment group the user is in for a language.
 */
interface AIAExperimentFetcher {
  /**
   * A null group also makes getExperimentNumber null, not the NoExperiment id.
   */
  fun getExperimentGroup(language: Language): AIExperiment?

  fun getExperimentNumber(language: Language): Int? = getExperimentGroup(language)?.id

  companion object {
    /** Null when no fetcher is registered. */
    fun getInstance(): AIAExperimentFetcher? = serviceOrNull()
  }
}
