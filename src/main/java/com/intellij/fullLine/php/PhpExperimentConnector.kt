/*
 * Builds the PHP experiment list for a language id through the experiments DSL, which turns a
 * release block and an early-access block into raw experiment data. The release block pairs a
 * common control group with the PHP fill-in-the-middle variant that uses filter model version 2.
 * The early-access block pairs a shared Llama group with the plain PHP fill-in-the-middle variant.
 */
package com.intellij.fullLine.php

import org.jetbrains.completion.full.line.experiments.CommonExperiments
import org.jetbrains.completion.full.line.experiments.FullLineExperimentConnector
import org.jetbrains.completion.full.line.experiments.RawFullLineExperimentData
import org.jetbrains.completion.full.line.experiments.eap
import org.jetbrains.completion.full.line.experiments.experiments
import org.jetbrains.completion.full.line.experiments.release

class PhpExperimentConnector : FullLineExperimentConnector {
  override fun connect(languageId: String): List<RawFullLineExperimentData> = experiments(languageId) {
    release("2025.2") {
      // The release block is switched off here, even though userFraction is set to cover the whole
      // user share.
      enabled = false
      userFraction = 1.0
      groups = listOf(
        CommonExperiments.DefaultControl,
        PhpExperiments.FullLinePHPFimSkipLines5FilterModelV2,
      )
    }
    eap {
      groups = listOf(
        CommonExperiments.FullLineLlama,
        PhpExperiments.FullLinePHPFimSkipLines5
      )
    }
  }
}
