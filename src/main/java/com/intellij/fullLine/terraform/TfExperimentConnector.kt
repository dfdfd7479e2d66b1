/*
 * Registers the full line experiment setup for a language: one early-access configuration whose
 * groups are Llama experiments.
 */
package com.intellij.fullLine.terraform

import org.jetbrains.completion.full.line.experiments.CommonExperiments
import org.jetbrains.completion.full.line.experiments.FullLineExperimentConnector
import org.jetbrains.completion.full.line.experiments.RawFullLineExperimentData
import org.jetbrains.completion.full.line.experiments.eap
import org.jetbrains.completion.full.line.experiments.experiments

internal class TfExperimentConnector : FullLineExperimentConnector {
  override fun connect(languageId: String): List<RawFullLineExperimentData> {
    // The language id goes straight to the builder, which builds the returned experiment list.
    return experiments(languageId) {
      eap {
        groups = listOf(
          CommonExperiments.FullLineLlama, CommonExperiments.FullLineLlama
        )
      }
    }
  }
}
