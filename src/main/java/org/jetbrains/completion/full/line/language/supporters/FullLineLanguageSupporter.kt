package org.jetbrains.completion.full.line.language.supporters

import com.intellij.lang.Language
import com.intellij.ml.inline.completion.impl.kit.MLCompletionLanguageKit
import org.jetbrains.completion.full.line.experiments.CommonExperiments
import org.jetbrains.completion.full.line.experiments.FullLineExperiment
import org.jetbrains.completion.full.line.experiments.FullLineExperimentFetcher
import org.jetbrains.completion.full.line.language.CodeFormatter
import org.jetbrains.completion.full.line.language.LangState
import org.jetbrains.completion.full.line.language.ModelSettings
import org.jetbrains.completion.full.line.language.formatters.TextFormatter

/**
 * Full line completion of one language: the engine's kit, the local model it runs and the default state of its
 * settings.
 */
interface FullLineLanguageSupporter : MLCompletionLanguageKit {
  override val languageSettings: FullLineLanguageSettings

  /** The local model, with the user's experiment applied; null when the language has none. */
  val modelSettings: ModelSettings?

  /** The default state of the language's settings. */
  val langState: LangState

  /**
   * Wraps the text formatter built from the language's formatter type into the language's code
   * formatter.
   */
  val formatterFactory: (TextFormatter) -> CodeFormatter

  val showInSettings: Boolean

  /** Whether switching the base language on or off in the settings switches this one too. */
  val enableWithParent: Boolean get() = false

  /** A supporter together with the language it was found for. */
  data class Holder(val language: Language, val supporter: FullLineLanguageSupporter)

  companion object {
    /** The supporter registered for the language or, for a dialect without its own, for its base language. */
    fun getHolder(language: Language): Holder? {
      // Walks from the language up through its base languages, so a dialect's own supporter wins
      // over its base language's.
      var current: Language? = language
      while (current != null) {
        val lang = current
        // Among registrations with the same id, the first listed is used.
        FullLineLanguageSupporterEP.EP_NAME.extensionList.firstOrNull { it.language == lang.id }?.let {
          // Holder.language is the language matched, which may be a base of the one asked for; the
          // cast fails if the class does not implement this interface.
          return Holder(lang, it.instance as FullLineLanguageSupporter)
        }
        current = current.baseLanguage
      }
      // Null when neither the language nor any base language has a supporter.
      return null
    }

    /**
     * Null for a language without a supporter.
     */
    fun getInstance(language: Language): FullLineLanguageSupporter? = getHolder(language)?.supporter

    /**
     * Null also when the supporter has no model.
     */
    fun modelSettingsFor(language: Language): ModelSettings? = getInstance(language)?.modelSettings

    fun languageSettingsFor(language: Language): FullLineLanguageSettings? = getInstance(language)?.languageSettings

    /** The available languages that are dialects of [language], with their supporters. */
    fun listOfSubLanguages(language: Language): List<Pair<Language, FullLineLanguageSupporter>> =
      FullLineLanguageSupporterEP.EP_NAME.extensionList
        .mapNotNull { ep -> Language.findLanguageByID(ep.language)?.takeIf { it.baseLanguage == language }?.let { it to ep.instance as FullLineLanguageSupporter } }

    /**
     * A supporter without a model gets NoExperiment.
     */
    fun getExperimentState(supporter: FullLineLanguageSupporter): FullLineExperiment =
      supporter.modelSettings?.language?.let { getExperimentState(it) } ?: CommonExperiments.NoExperiment

    /** Falls back to NoExperiment when no fetcher is registered or it has no group for the language. */
    fun getExperimentState(language: Language): FullLineExperiment =
      FullLineExperimentFetcher.getInstance()?.getExperimentGroup(language) ?: CommonExperiments.NoExperiment
  }
}
