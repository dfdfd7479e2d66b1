/*
 * Configures a chat completion client for OpenAI with a display name, a prompt template and a
 * prompt ID.
 */
package com.intellij.ml.llm.completion.cloud.client.mainEditor

import ai.grazie.model.llm.prompt.LLMPromptID
import com.intellij.ml.llm.completion.cloud.client.mainEditor.prompts.CompletionChatTemplate
import com.intellij.ml.llm.completion.cloud.client.mainEditor.prompts.OpenAICompletionTemplate

object OpenAiClient : ChatCompletionClient {
  override val name: String = "OpenAI"

  /**
   * Builds a new template on every read, passing 4096.
   */
  override val promptTemplate: CompletionChatTemplate
    get() = OpenAICompletionTemplate(4096)

  override val promptId: LLMPromptID get() = LLMPromptID("ij.completion.inline.openai")
}
