/*
 * Defines the HTML experiment groups as enum constants, each with a numeric id and two setup
 * hooks. One hook writes model settings, such as the native bundle and fill-in-the-middle options.
 * The other writes language settings, such as the filter-model state and multiline handling.
 * Non-FIM constants all use the SUITABLE multiline policy, Indents formatting and Empty
 * post-processing, and differ only in filter state: Silent, UseDefault or UseVersion2. FIM
 * constants turn on fimModel and skip 5 lines; of these, only FullLineHTMLMultilineFimSkipLines5
 * also sets multiline options.
 */
package com.intellij.fullLine.html

import com.intellij.ml.inline.completion.impl.kit.MultilinePolicyType
import com.intellij.ml.inline.completion.impl.relevance.FilterModelState
import org.jetbrains.completion.full.line.experiments.FullLineExperiment
import org.jetbrains.completion.full.line.language.ModelSettings
import org.jetbrains.completion.full.line.language.supporters.FormatterType
import org.jetbrains.completion.full.line.language.supporters.FullLineLanguageSettings
import org.jetbrains.completion.full.line.language.supporters.MultilinePostProcessorType

/**
 * No constant passes a second argument, so fullLineEnabled is true for every group.
 */
enum class HtmlExperiments(
  override val id: Int,
  override val fullLineEnabled: Boolean = true
) : FullLineExperiment {
  FullLineHTMLMultiline(110) {
    // This runs with ModelSettings as its receiver, so each assignment writes into the settings
    // object the caller supplies.
    override fun ModelSettings.modelSettingsSetup() {
      nativeLLaMAVersion = "0.1.14-native-llama-bundle"
    }

    // Silent here is the only difference from FullLineHTMLMultilineFilterModel (UseDefault) and
    // FullLineHTMLMultilineFilterModelV2 (UseVersion2); the other three settings match across all
    // three.
    override fun FullLineLanguageSettings.languageSettingsSetup() {
      filterModelState = FilterModelState.Silent
      multilinePolicy = MultilinePolicyType.SUITABLE
      formatterType = FormatterType.Indents
      multilinePostProcessorType = MultilinePostProcessorType.Empty
    }
  },

  FullLineHTMLMultilineFilterModel(121) {
    override fun ModelSettings.modelSettingsSetup() {
      nativeLLaMAVersion = "0.1.14-native-llama-bundle"
    }

    override fun FullLineLanguageSettings.languageSettingsSetup() {
      filterModelState = FilterModelState.UseDefault
      multilinePolicy = MultilinePolicyType.SUITABLE
      formatterType = FormatterType.Indents
      multilinePostProcessorType = MultilinePostProcessorType.Empty
    }
  },

  FullLineHTMLMultilineFilterModelV2(122) {
    override fun ModelSettings.modelSettingsSetup() {
      nativeLLaMAVersion = "0.1.14-native-llama-bundle"
    }

    override fun FullLineLanguageSettings.languageSettingsSetup() {
      filterModelState = FilterModelState.UseVersion2
      multilinePolicy = MultilinePolicyType.SUITABLE
      formatterType = FormatterType.Indents
      multilinePostProcessorType = MultilinePostProcessorType.Empty
    }
  },

  /**
   * FIM constants use a different native bundle from the non-FIM ones and set nLinesToSkip to 5 on
   * fimSettings, not on the top-level settings.
   */
  FullLineHTMLFimSkipLines5(140) {
    override fun ModelSettings.modelSettingsSetup() {
      nativeLLaMAVersion = "0.1.15-native-llama-bundle"
      fimModel = true
      fimSettings.nLinesToSkip = 5
    }

    // Only filterModelState is written. Multiline policy, formatter and post-processor keep
    // whatever the settings object already holds, unlike FullLineHTMLMultilineFimSkipLines5, which
    // sets all three.
    override fun FullLineLanguageSettings.languageSettingsSetup() {
      filterModelState = FilterModelState.Silent
    }
  },

  FullLineHTMLMultilineFimSkipLines5(141) {
    override fun ModelSettings.modelSettingsSetup() {
      nativeLLaMAVersion = "0.1.15-native-llama-bundle"
      fimModel = true
      fimSettings.nLinesToSkip = 5
    }

    override fun FullLineLanguageSettings.languageSettingsSetup() {
      filterModelState = FilterModelState.Silent
      multilinePolicy = MultilinePolicyType.SUITABLE
      formatterType = FormatterType.Indents
      multilinePostProcessorType = MultilinePostProcessorType.Empty
    }
  },

  FullLineHTMLFimSkipLines5FilterModel(166) {
    override fun ModelSettings.modelSettingsSetup() {
      nativeLLaMAVersion = "0.1.15-native-llama-bundle"
      fimModel = true
      fimSettings.nLinesToSkip = 5
    }

    override fun FullLineLanguageSettings.languageSettingsSetup() {
      filterModelState = FilterModelState.UseDefault
    }
  },

  FullLineHTMLFimSkipLines5FilterModelV2(167) {
    override fun ModelSettings.modelSettingsSetup() {
      nativeLLaMAVersion = "0.1.15-native-llama-bundle"
      fimModel = true
      fimSettings.nLinesToSkip = 5
    }

    override fun FullLineLanguageSettings.languageSettingsSetup() {
      filterModelState = FilterModelState.UseVersion2
    }
  };

  /**
   * This is shared by every constant, so each group targets only the HTML language id.
   */
  override val targetLanguageId: String? = "HTML"
}
