/*
 * Declares the Go full-line completion experiments for a given language id. A release experiment
 * is configured but disabled, pairing the default control group with a filter-model variant. An
 * EAP experiment pairs a Llama group with a skip-lines variant.
 */
package com.intellij.fullLine.go

import org.jetbrains.completion.full.line.experiments.CommonExperiments
import org.jetbrains.completion.full.line.experiments.FullLineExperimentConnector
import org.jetbrains.completion.full.line.experiments.RawFullLineExperimentData
import org.jetbrains.completion.full.line.experiments.eap
import org.jetbrains.completion.full.line.experiments.experiments
import org.jetbrains.completion.full.line.experiments.release

class GoExperimentConnector: FullLineExperimentConnector {
  override fun connect(languageId: String): List<RawFullLineExperimentData> = experiments(languageId) {
    release(version = "2025.2") {
      // Because enabled is false, these release groups are defined but the experiment is switched
      // off.
      enabled = false
      userFraction = 1.0

      groups = listOf(
        CommonExperiments.DefaultControl,
        GoExperiments.FullLineGoFimSkipLines5FilterModelV2
      )
    }

    // The EAP block sets only groups, so the other settings come from the builder's defaults.
    eap {
      groups = listOf(
        CommonExperiments.FullLineLlama,
        GoExperiments.FullLineGoFimSkipLines5
      )
    }
  }
}
