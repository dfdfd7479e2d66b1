/*
 * Connects the text language to the experiment framework but defines no groups, since the
 * configuration block is empty.
 */
package com.intellij.ml.llm.text.completion.cloud

import com.intellij.ml.llm.completion.cloud.experiments.AIExperimentConnector
import com.intellij.ml.llm.completion.cloud.experiments.experiments

internal class TextCloudExperimentConnector : AIExperimentConnector {
  override fun connect(languageId: String) = experiments(languageId) {
  }
}
