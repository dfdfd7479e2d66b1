package com.intellij.fullLine.go

import com.intellij.ml.inline.completion.impl.relevance.FilterModelState
import org.jetbrains.completion.full.line.experiments.FullLineExperiment
import org.jetbrains.completion.full.line.language.ModelSettings
import org.jetbrains.completion.full.line.language.supporters.FullLineLanguageSettings

/**
 * The Go experiment groups: the fill-in-the-middle model that skips five lines below the caret, without and with
 * the second filter model.
 */
enum class GoExperiments(override val id: Int, override val fullLineEnabled: Boolean = true) : FullLineExperiment {
  /**
   * Experiment group id 144, with the filter model in the Silent state.
   */
  FullLineGoFimSkipLines5(144) {
    override fun FullLineLanguageSettings.languageSettingsSetup() {
      filterModelState = FilterModelState.Silent
    }
  },

  /**
   * Differs from the group above only in its filter model state (UseVersion2), under id 171.
   */
  FullLineGoFimSkipLines5FilterModelV2(171) {
    override fun FullLineLanguageSettings.languageSettingsSetup() {
      filterModelState = FilterModelState.UseVersion2
    }
  };

  /**
   * Shared by both groups: a fill-in-the-middle model that skips 5 lines.
   */
  override fun ModelSettings.modelSettingsSetup() {
    fimModel = true
    fimSettings.nLinesToSkip = 5
  }

  /**
   * Both groups apply only to the language with id "go".
   */
  override val targetLanguageId: String? = "go"
}
