package org.jetbrains.completion.full.line.settings

import com.intellij.lang.Language
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import org.jdom.Element
import org.jetbrains.completion.full.line.language.LangState
import org.jetbrains.completion.full.line.language.supporters.FullLineLanguageSupporter
import org.jetbrains.completion.full.line.language.supporters.FullLineLanguageSupporterEP

/**
 * The user's settings of full line completion: the general switch, its timings and a state per language, stored as
 * the general state's XML.
 */
@Service
@State(name = "FullLineSettings", storages = [Storage("full.line.settings.xml")])
class FullLineSettings : PersistentStateComponent<Element> {
  /**
   * Replaced as a whole on load, never edited field by field.
   */
  var settingsState: GeneralState = GeneralState()

  /**
   * Serialized anew each time the platform asks for the state to save.
   */
  override fun getState(): Element = settingsState.serialize()

  override fun loadState(state: Element) {
    settingsState = settingsState.deserialize(state)
  }

  /**
   * The general switch only; a language's own check is isEnabled(language).
   */
  val isEnabled: Boolean get() = settingsState.enable

  /**
   * A switch of its own, independent of isEnabled.
   */
  val isEnabledInIntegrationTest: Boolean get() = settingsState.enableInIntegrationTest

  /** A result that takes longer is not shown. */
  fun silentComputationAfter(): Duration = settingsState.silentComputationAfterMs.milliseconds

  /** The state of the language, or of the base language whose supporter serves it. */
  fun getLangState(language: Language): LangState =
    settingsState.langStates.getOrPut(FullLineLanguageSupporter.getHolder(language)?.language?.id ?: language.id) { LangState() }

  /**
   * Needs all three: the general switch, a supporter for the language, and the language's flag.
   * The supporter check comes first, so an unsupported language gets no state added.
   */
  fun isEnabled(language: Language): Boolean =
    settingsState.enable && FullLineLanguageSupporter.getHolder(language) != null && getLangState(language).enabled

  companion object {
    fun getInstance(): FullLineSettings = service()

    /** The languages of the registered supporters that this IDE knows. */
    val availableLanguages: List<Language>
      get() = FullLineLanguageSupporterEP.EP_NAME.extensionList.mapNotNull { Language.findLanguageByID(it.language) }

    /** The available languages whose supporter has a local model. */
    fun getAvailableLanguagesWithModel(): List<Language> =
      availableLanguages.filter { FullLineLanguageSupporter.modelSettingsFor(it) != null }
  }
}
