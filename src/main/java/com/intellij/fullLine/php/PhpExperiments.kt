/*
 * Defines the PHP full-line experiment variants, each with a numeric id and two extension hooks.
 * The first hook tunes ModelSettings: which native llama bundle to use and the fill-in-the-middle
 * options. The second tunes FullLineLanguageSettings: filter model state, debounce timing and
 * multiline handling. The connector puts these entries into its groups lists by name.
 */
package com.intellij.fullLine.php

import com.intellij.ml.inline.completion.impl.kit.MultilinePolicyType
import com.intellij.ml.inline.completion.impl.relevance.FilterModelState
import org.jetbrains.completion.full.line.experiments.FullLineExperiment
import org.jetbrains.completion.full.line.language.ModelSettings
import org.jetbrains.completion.full.line.language.supporters.FormatterType
import org.jetbrains.completion.full.line.language.supporters.FullLineLanguageSettings
import org.jetbrains.completion.full.line.language.supporters.MultilinePostProcessorType

/**
 * Every entry keeps the default fullLineEnabled of true. The ids are distinct but not contiguous,
 * so look them up by entry rather than by position.
 */
enum class PhpExperiments(override val id: Int, override val fullLineEnabled: Boolean = true) : FullLineExperiment {
  FullLinePHP400MDebounce50(61) {
    override fun ModelSettings.modelSettingsSetup() {
      nativeLLaMAVersion = "0.1.41-native-llama-bundle"
    }

    override fun FullLineLanguageSettings.languageSettingsSetup() {
      // Silent is one of the three filter model states used in this file; the others are
      // UseDefault and UseVersion2.
      filterModelState = FilterModelState.Silent
      inlineDebouncePolicy.delayBeforeInvocationMs = 50
    }
  },
  FullLinePHP400MDebounce50MinTime150(67) {
    override fun ModelSettings.modelSettingsSetup() {
      nativeLLaMAVersion = "0.1.41-native-llama-bundle"
    }

    override fun FullLineLanguageSettings.languageSettingsSetup() {
      filterModelState = FilterModelState.Silent
      inlineDebouncePolicy.delayBeforeInvocationMs = 50
      // This entry matches the previous one except for this minimum show time of 150 ms.
      inlineDebouncePolicy.minTimeToShowMs = 150
    }
  },
  FullLinePHPMultiline(92) {
    override fun ModelSettings.modelSettingsSetup() {
      nativeLLaMAVersion = "0.1.42-native-llama-bundle"
    }

    override fun FullLineLanguageSettings.languageSettingsSetup() {
      filterModelState = FilterModelState.Silent

      // Every multiline entry sets this same trio: SUITABLE policy, Indents formatter and Empty
      // post-processor.
      multilinePolicy = MultilinePolicyType.SUITABLE
      formatterType = FormatterType.Indents
      multilinePostProcessorType = MultilinePostProcessorType.Empty
    }
  },

  FullLinePHPMultilineFilterModel243(101) {
    override fun ModelSettings.modelSettingsSetup() {
      // This entry matches FullLinePHPMultilineFilterModel except that it pins a different native
      // bundle.
      nativeLLaMAVersion = "0.1.32-native-llama-bundle"
    }

    override fun FullLineLanguageSettings.languageSettingsSetup() {
      filterModelState = FilterModelState.UseDefault

      multilinePolicy = MultilinePolicyType.SUITABLE
      formatterType = FormatterType.Indents
      multilinePostProcessorType = MultilinePostProcessorType.Empty
    }
  },

  FullLinePHPMultilineFilterModel(123) {
    override fun ModelSettings.modelSettingsSetup() {
      nativeLLaMAVersion = "0.1.42-native-llama-bundle"
    }

    override fun FullLineLanguageSettings.languageSettingsSetup() {
      filterModelState = FilterModelState.UseDefault

      multilinePolicy = MultilinePolicyType.SUITABLE
      formatterType = FormatterType.Indents
      multilinePostProcessorType = MultilinePostProcessorType.Empty
    }
  },

  FullLinePHPMultilineFilterModelV2(124) {
    override fun ModelSettings.modelSettingsSetup() {
      nativeLLaMAVersion = "0.1.42-native-llama-bundle"
    }

    override fun FullLineLanguageSettings.languageSettingsSetup() {
      // This entry differs from FullLinePHPMultilineFilterModel only in this filter model state.
      filterModelState = FilterModelState.UseVersion2

      multilinePolicy = MultilinePolicyType.SUITABLE
      formatterType = FormatterType.Indents
      multilinePostProcessorType = MultilinePostProcessorType.Empty
    }
  },

  FullLinePHPFimSkipLines5(142) {
    override fun ModelSettings.modelSettingsSetup() {
      nativeLLaMAVersion = "0.1.43-native-llama-bundle"
      // All four fill-in-the-middle entries (ids 142, 143, 168 and 169) share this bundle and skip
      // count of 5. They differ only in filter state and in whether the multiline settings are
      // applied.
      fimModel = true
      fimSettings.nLinesToSkip = 5
    }

    override fun FullLineLanguageSettings.languageSettingsSetup() {
      filterModelState = FilterModelState.Silent
    }
  },

  FullLinePHPMultilineFimSkipLines5(143) {
    override fun ModelSettings.modelSettingsSetup() {
      nativeLLaMAVersion = "0.1.43-native-llama-bundle"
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

  FullLinePHPFimSkipLines5FilterModel(168) {
    override fun ModelSettings.modelSettingsSetup() {
      nativeLLaMAVersion = "0.1.43-native-llama-bundle"
      fimModel = true
      fimSettings.nLinesToSkip = 5
    }

    override fun FullLineLanguageSettings.languageSettingsSetup() {
      // This entry is the fill-in-the-middle counterpart of FullLinePHPMultilineFilterModel, but
      // without the multiline settings.
      filterModelState = FilterModelState.UseDefault
    }
  },

  FullLinePHPFimSkipLines5FilterModelV2(169) {
    override fun ModelSettings.modelSettingsSetup() {
      nativeLLaMAVersion = "0.1.43-native-llama-bundle"
      fimModel = true
      fimSettings.nLinesToSkip = 5
    }

    override fun FullLineLanguageSettings.languageSettingsSetup() {
      filterModelState = FilterModelState.UseVersion2
    }
  },
  /**
   * The semicolon ends the entry list so that the shared property below can be declared in the
   * class body.
   */
  ;

  /**
   * This one property sets the target language for every entry; none of them overrides it.
   */
  override val targetLanguageId: String? = "PHP"
}
