/*
 * Defines an EAP experiment for commit-message completion with an enabled group and a disabled
 * group.
 */
package com.intellij.ml.llm.vcs.completion

import com.intellij.ml.llm.completion.cloud.experiments.AIExperimentConnector
import com.intellij.ml.llm.completion.cloud.experiments.CommonExperiments
import com.intellij.ml.llm.completion.cloud.experiments.eap
import com.intellij.ml.llm.completion.cloud.experiments.experiments

internal class CommitMessageExperimentConnector : AIExperimentConnector {
  /**
   * The languageId is passed straight to experiments, so these groups are registered under
   * whatever language id calls connect.
   */
  override fun connect(languageId: String) = experiments(languageId) {
    eap {
      groups = listOf(CommonExperiments.CommitMessageCompletionEnabled, CommonExperiments.CommitMessageCompletionDisabled)
    }
  }
}
