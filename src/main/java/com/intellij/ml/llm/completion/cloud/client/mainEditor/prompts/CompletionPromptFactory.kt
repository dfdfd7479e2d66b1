/*
 * Holds the default context window size, a registry override for it, and an adapter that turns
 * trimmed FIM data into a ThirdPartyPromptContext.
 */
package com.intellij.ml.llm.completion.cloud.client.mainEditor.prompts

import com.intellij.ml.llm.completion.cloud.CloudCompletionRequest
import com.intellij.ml.llm.completion.cloud.context.mainEditor.CompletionFimTrimmer
import com.intellij.openapi.util.registry.Registry

private const val DEFAULT_CONTEXT_WINDOW_SIZE = 2000

// Context window size forced via the registry, or null when it is not a number
internal val forcedContextWindowSize: Int?
  get() = Registry.get("completion.cloud.third.party.context.window").asString().toIntOrNull()

/**
 * promptBuilder runs once on this data, and its text becomes the prompt sent with the given stop
 * tokens.
 */
fun CompletionFimTrimmer.TrimmedFimData.toPromptContext(
  requestSnapshot: CloudCompletionRequest.Snapshot,
  stopTokens: List<String>,
  promptBuilder: (CompletionFimTrimmer.TrimmedFimData) -> String,
): ThirdPartyPromptContext {
  return ThirdPartyPromptContext(requestSnapshot, promptBuilder(this), stopTokens = stopTokens)
}
