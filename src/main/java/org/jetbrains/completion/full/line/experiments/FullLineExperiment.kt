package org.jetbrains.completion.full.line.experiments

import org.jetbrains.completion.full.line.language.ModelSettings
import org.jetbrains.completion.full.line.language.supporters.FullLineLanguageSettings

/**
 * A group of an A/B experiment of full line completion, by its number: how it changes a language's model and
 * settings.
 */
interface FullLineExperiment {
  /**
   * The number that getExperimentNumber reports for the group.
   */
  val id: Int

  /** Switches completion for the language on or off for the group; null leaves the supporter's default. */
  val fullLineEnabled: Boolean? get() = null

  /** The language the group is meant for; null for any. */
  val targetLanguageId: String? get() = null

  /**
   * The defaults change nothing, so a group overrides only what it alters.
   */
  fun ModelSettings.modelSettingsSetup() {}

  fun FullLineLanguageSettings.languageSettingsSetup() {}
}
