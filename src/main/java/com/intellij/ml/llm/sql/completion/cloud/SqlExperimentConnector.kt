/*
 * Supplies AI experiment data for a language id by calling the experiments builder with this
 * connector and an empty configuration block.
 */
package com.intellij.ml.llm.sql.completion.cloud

import com.intellij.ml.llm.completion.cloud.experiments.AIExperimentConnector
import com.intellij.ml.llm.completion.cloud.experiments.RawAIExperimentData
import com.intellij.ml.llm.completion.cloud.experiments.experiments

class SqlExperimentConnector : AIExperimentConnector {
  override fun connect(languageId: String): List<RawAIExperimentData> = experiments(this, languageId) {

  }
}
