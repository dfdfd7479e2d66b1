/*
 * Declares the C# completion experiments through the experiments DSL and returns the raw
 * experiment data for the given language id.
 */
package com.intellij.ml.llm.rider.csharp.completion

import com.intellij.ml.llm.completion.cloud.experiments.AIExperimentConnector
import com.intellij.ml.llm.completion.cloud.experiments.CommonExperiments
import com.intellij.ml.llm.completion.cloud.experiments.RawAIExperimentData
import com.intellij.ml.llm.completion.cloud.experiments.eap
import com.intellij.ml.llm.completion.cloud.experiments.experiments
import com.intellij.ml.llm.completion.cloud.experiments.release

class CsharpExperimentConnector : AIExperimentConnector {
  override fun connect(languageId: String): List<RawAIExperimentData> = experiments(this, languageId) {
    // Enabled for the full user fraction (1.0) in this release, split between a group without
    // streaming and a group with streaming.
    release("2025.2") {
      enabled = true
      userFraction = 1.0
      groups = listOf(CommonExperiments.WithoutStreaming, CommonExperiments.WithStreaming)
    }

    // Only the groups are set for EAP; enabled and userFraction keep whatever the DSL defaults
    // are.
    eap {
      groups = listOf(CommonExperiments.WithoutStreaming, CommonExperiments.WithStreaming)
    }
  }
}
