/*
 * Registers cloud completion experiments for the given language id; the builder block is empty, so
 * no YAML experiment is declared here.
 */
package com.intellij.ml.llm.yaml.completion

import com.intellij.ml.llm.completion.cloud.experiments.AIExperimentConnector
import com.intellij.ml.llm.completion.cloud.experiments.RawAIExperimentData
import com.intellij.ml.llm.completion.cloud.experiments.experiments

class YamlExperimentConnector : AIExperimentConnector {
  override fun connect(languageId: String): List<RawAIExperimentData> {
    return experiments(languageId) {
    }
  }
}
