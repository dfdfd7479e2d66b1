/*
 * Registers Anthropic as a chat-completion client with a fixed display name, a prompt template and
 * the prompt identifier for inline completion.
 */
package com.intellij.ml.llm.completion.cloud.client.mainEditor

import ai.grazie.model.llm.prompt.LLMPromptID

import com.intellij.ml.llm.completion.cloud.client.mainEditor.prompts.CompletionChatTemplate
import com.intellij.ml.llm.completion.cloud.client.mainEditor.prompts.OpenAICompletionTemplate

object AnthropicClient : ChatCompletionClient {
  override val name = "Anthropic"
  /**
   * Declared with a getter, so each read builds a new template instance.
   */
  override val promptTemplate: CompletionChatTemplate get() = OpenAICompletionTemplate(4096)
  override val promptId: LLMPromptID get() = LLMPromptID("ij.completion.inline.anthropic")
}
