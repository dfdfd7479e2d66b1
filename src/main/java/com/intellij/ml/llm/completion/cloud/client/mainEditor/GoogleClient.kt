/*
 * Configures the chat completion client for Google with a Gemini Flash template whose context size
 * is 4 * 1024 and a fixed prompt id. Both values are rebuilt on every property read.
 */
package com.intellij.ml.llm.completion.cloud.client.mainEditor

import ai.grazie.model.llm.prompt.LLMPromptID

import com.intellij.ml.llm.completion.cloud.client.mainEditor.prompts.CompletionChatTemplate
import com.intellij.ml.llm.completion.cloud.client.mainEditor.prompts.GeminiFlashCompletionTemplate

object GoogleClient : ChatCompletionClient {
  override val name: String = "Google"
  override val promptTemplate: CompletionChatTemplate
    get() = GeminiFlashCompletionTemplate(contextSize = 4 * 1024)
  override val promptId: LLMPromptID
    get() = LLMPromptID("ij.completion.inline.google")
}
