/*
 * Fixed experiment groups that connectors list in their experiment blocks. Each object's id is its
 * group number, and its settingsSetup writes one field of a language's CloudCompletionKitSettings.
 * NoExperiment, with id 0, changes nothing.
 */
package com.intellij.ml.llm.completion.cloud.experiments

import com.intellij.ml.inline.completion.impl.kit.StreamingPolicy
import com.intellij.ml.llm.completion.cloud.kit.CloudCompletionKitSettings

/**
 * The experiment groups that language connectors put their users in.
 */
object CommonExperiments {
  /** Outside any experiment: the language's own settings. */
  object NoExperiment : AIExperiment(0)

  /**
   * Groups 1 and 2 differ only in the streaming policy they write: SINGLE here and STREAMING_V1 in
   * group 2.
   */
  object WithoutStreaming : AIExperiment(1) {
    override fun settingsSetup(settings: CloudCompletionKitSettings) {
      settings.streamingPolicy = StreamingPolicy.SINGLE
    }
  }

  object WithStreaming : AIExperiment(2) {
    override fun settingsSetup(settings: CloudCompletionKitSettings) {
      settings.streamingPolicy = StreamingPolicy.STREAMING_V1
    }
  }

  /**
   * Groups 3 and 4 set completionEnabled and the commit-message flag to the same value: true here
   * and false in group 4.
   */
  object CommitMessageCompletionEnabled : AIExperiment(3) {
    override val completionEnabled: Boolean get() = true

    override fun settingsSetup(settings: CloudCompletionKitSettings) {
      settings.completionInCommitMessageEnabled = true
    }
  }

  object CommitMessageCompletionDisabled : AIExperiment(4) {
    override val completionEnabled: Boolean get() = false

    override fun settingsSetup(settings: CloudCompletionKitSettings) {
      settings.completionInCommitMessageEnabled = false
    }
  }
}
