/*
 * Configures a chat completion client for Mistral with a display name, a prompt template and a
 * prompt ID.
 */
package com.intellij.ml.llm.completion.cloud.client.mainEditor

import ai.grazie.model.llm.prompt.LLMPromptID
import com.intellij.ml.llm.completion.cloud.client.mainEditor.prompts.CompletionChatTemplate
import com.intellij.ml.llm.completion.cloud.client.mainEditor.prompts.MistralCompletionTemplate

object MistralClient : ChatCompletionClient {
  override val name: String = "Mistral"

  /**
   * Builds a new template on every read, passing 4096.
   */
  override val promptTemplate: CompletionChatTemplate
    get() = MistralCompletionTemplate(4096)

  override val promptId: LLMPromptID get() = LLMPromptID("ij.completion.inline.mistral")
}
