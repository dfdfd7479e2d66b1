/*
 * Sets up the HTML experiments for full-line completion. connect builds two plans for the given
 * language id: a release plan that is switched off and lists the control group and the V2
 * filter-model group, and an EAP plan that lists the shared Llama group and the HTML
 * fill-in-the-middle group.
 */
package com.intellij.fullLine.html

import org.jetbrains.completion.full.line.experiments.CommonExperiments
import org.jetbrains.completion.full.line.experiments.FullLineExperimentConnector
import org.jetbrains.completion.full.line.experiments.RawFullLineExperimentData
import org.jetbrains.completion.full.line.experiments.eap
import org.jetbrains.completion.full.line.experiments.experiments
import org.jetbrains.completion.full.line.experiments.release

@Suppress("unused")
class HtmlExperimentConnector : FullLineExperimentConnector {
  override fun connect(languageId: String): List<RawFullLineExperimentData> {
    return experiments(languageId) {
      release("2025.2") {
        // The release block is declared with its groups and a userFraction of 1.0, but enabled
        // stays false.
        enabled = false
        userFraction = 1.0
        groups = listOf(
          CommonExperiments.DefaultControl,
          HtmlExperiments.FullLineHTMLMultilineFilterModelV2
        )
      }

      // Only groups is set here, so enabled and userFraction keep the defaults of the eap builder.
      eap {
        groups = listOf(
          CommonExperiments.FullLineLlama,
          HtmlExperiments.FullLineHTMLFimSkipLines5
        )
      }
    }
  }
}
