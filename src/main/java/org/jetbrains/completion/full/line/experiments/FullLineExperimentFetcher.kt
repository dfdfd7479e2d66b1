package org.jetbrains.completion.full.line.experiments

import com.intellij.lang.Language
import com.intellij.openapi.components.serviceOrNull

/**
 * Tells which experiment group the user is in for a language.
 */
interface FullLineExperimentFetcher {
  /**
   * A null group makes getExperimentNumber null as well.
   */
  fun getExperimentGroup(language: Language): FullLineExperiment?

  fun getExperimentNumber(language: Language): Int? = getExperimentGroup(language)?.id

  companion object {
    /** Null when no fetcher is registered. */
    fun getInstance(): FullLineExperimentFetcher? = serviceOrNull()
  }
}
