/*
 * Declares Go completion experiments for a language id through the experiments DSL, with release
 * and EAP configurations that both split users between non-streaming and streaming groups.
 */
package com.intellij.ml.llm.go.completion.cloud

import com.intellij.ml.llm.completion.cloud.experiments.AIExperimentConnector
import com.intellij.ml.llm.completion.cloud.experiments.CommonExperiments
import com.intellij.ml.llm.completion.cloud.experiments.RawAIExperimentData
import com.intellij.ml.llm.completion.cloud.experiments.eap
import com.intellij.ml.llm.completion.cloud.experiments.experiments
import com.intellij.ml.llm.completion.cloud.experiments.release

class GoExperimentConnector : AIExperimentConnector {
  override fun connect(
    languageId: String,
  ): List<RawAIExperimentData> = experiments(languageId) {
    release("2025.2") {
      enabled = true
      // A fraction of 1.0 puts the whole user population into the release experiment.
      userFraction = 1.0
      groups = listOf(
        CommonExperiments.WithoutStreaming,
        CommonExperiments.WithStreaming,
      )
    }

    // Sets only the groups, so enabled and fraction keep the DSL defaults.
    eap {
      groups = listOf(
        CommonExperiments.WithoutStreaming,
        CommonExperiments.WithStreaming,
      )
    }
  }
}
