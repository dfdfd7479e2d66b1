package com.intellij.ml.llm.completion.cloud.client.mainEditor.prompts

import com.intellij.ml.inline.completion.execution.MLCompletionContext
import com.intellij.ml.llm.completion.cloud.CloudCompletionRequest

/**
 * The whole prompt for a third-party model, with the suffix when the model takes it apart and the tokens at
 * which the completion stops.
 */
data class ThirdPartyPromptContext(
  override val requestSnapshot: CloudCompletionRequest.Snapshot,
  val prompt: String,
  val suffix: String? = null,
  val stopTokens: List<String>,
) : MLCompletionContext
