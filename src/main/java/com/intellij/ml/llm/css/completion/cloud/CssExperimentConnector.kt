/*
 * Declares the CSS completion experiments for a language id through the experiments DSL. It
 * defines a release configuration and an EAP configuration, and both offer the same streaming and
 * non-streaming groups.
 */
package com.intellij.ml.llm.css.completion.cloud

import com.intellij.ml.llm.completion.cloud.experiments.AIExperimentConnector
import com.intellij.ml.llm.completion.cloud.experiments.CommonExperiments
import com.intellij.ml.llm.completion.cloud.experiments.RawAIExperimentData
import com.intellij.ml.llm.completion.cloud.experiments.eap
import com.intellij.ml.llm.completion.cloud.experiments.experiments
import com.intellij.ml.llm.completion.cloud.experiments.release

class CssExperimentConnector : AIExperimentConnector {
  override fun connect(languageId: String): List<RawAIExperimentData> {
    return experiments(languageId) {
      release("2025.2") {
        enabled = true
        // A fraction of 1.0 includes every user in the release experiment.
        userFraction = 1.0

        groups = listOf(
          CommonExperiments.WithoutStreaming,
          CommonExperiments.WithStreaming,
        )
      }

      // Sets only groups, so the EAP rollout uses the DSL's defaults for enabled and fraction.
      eap {
        groups = listOf(
          CommonExperiments.WithoutStreaming,
          CommonExperiments.WithStreaming,
        )
      }
    }
  }
}
