package org.jetbrains.completion.full.line.experiments

import com.intellij.lang.Language
import com.intellij.lang.LanguageExtension

/**
 * Declares the experiments of a language, registered for it on org.jetbrains.completion.full.line.experimentConnector.
 */
interface FullLineExperimentConnector {
  /**
   * Receives the language's id, which every RawFullLineExperimentData it returns carries.
   */
  fun connect(languageId: String): List<RawFullLineExperimentData>

  companion object {
    // Registered per language, so forLanguage finds the connector of that language.
    private val EP = LanguageExtension<FullLineExperimentConnector>("org.jetbrains.completion.full.line.experimentConnector")

    /** Null when no connector is registered for the language. */
    fun getExperiments(language: Language): List<RawFullLineExperimentData>? = EP.forLanguage(language)?.connect(language.id)
  }
}
