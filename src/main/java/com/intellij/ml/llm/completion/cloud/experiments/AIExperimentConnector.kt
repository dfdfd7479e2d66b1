package com.intellij.ml.llm.completion.cloud.experiments

import com.intellij.lang.Language
import com.intellij.lang.LanguageExtension

/**
 * Declares the experiments of a language, registered for it under the extension point
 * com.intellij.ml.llm.completion.aiExperimentConnector.
 */
interface AIExperimentConnector {
  /**
   * Returns the experiments for the given language id. That id is the one of the language the
   * connector was registered for.
   */
  fun connect(languageId: String): List<RawAIExperimentData>

  companion object {
    // One connector per language is used, as forLanguage returns it.
    private val EP = LanguageExtension<AIExperimentConnector>("com.intellij.ml.llm.completion.aiExperimentConnector")

    /** Null when no connector is registered for the language. */
    fun getExperiments(language: Language): List<RawAIExperimentData>? = EP.forLanguage(language)?.connect(language.id)
  }
}
