/*
 * Provides the settings' default-enable check, the attribute name that tags serialized language
 * states, and the construction of a language's initial state from its supporter and any active
 * experiment.
 */
@file:JvmName("GeneralStateKt")

package org.jetbrains.completion.full.line.settings

import com.intellij.openapi.application.ApplicationManager
import org.jetbrains.completion.full.line.experiments.CommonExperiments
import org.jetbrains.completion.full.line.language.LangState
import org.jetbrains.completion.full.line.language.supporters.FullLineLanguageSupporter

internal const val LANGUAGE_ID_ATTRIBUTE = "language_id"

internal fun isEnabledByDefault(): Boolean = isInSuitableIDE()

/**
 * Returns a copy, so the supporter's own langState is never modified.
 */
internal fun FullLineLanguageSupporter.buildState(): LangState {
  // With no experiment the defaults are copied unchanged; otherwise the experiment's
  // fullLineEnabled overrides enabled when it is non-null.
  return when (val experimentState = FullLineLanguageSupporter.getExperimentState(this)) {
    CommonExperiments.NoExperiment -> langState.copy()
    else -> langState.copy(
      enabled = experimentState.fullLineEnabled ?: langState.enabled,
    )
  }
}

/**
 * Check if it is suitable IDE to enable plugin by default
 */
private fun isInSuitableIDE(): Boolean {
  // Enabled by default only outside headless environments.
  return !ApplicationManager.getApplication().isHeadlessEnvironment
}
