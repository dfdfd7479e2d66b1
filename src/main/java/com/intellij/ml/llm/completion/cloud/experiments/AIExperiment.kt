package com.intellij.ml.llm.completion.cloud.experiments

import com.intellij.ml.llm.completion.cloud.kit.CloudCompletionKitSettings

/**
 * A group of an A/B experiment of cloud completion, by its number: how it changes a language's settings.
 */
abstract class AIExperiment(val id: Int) {
  /** Switches completion for the language on or off for the group; null leaves the user's choice. */
  open val completionEnabled: Boolean? get() = null

  /**
   * Applies the group's changes to a language's settings. The default changes nothing, and
   * NoExperiment relies on that.
   */
  internal open fun settingsSetup(settings: CloudCompletionKitSettings) {}
}
