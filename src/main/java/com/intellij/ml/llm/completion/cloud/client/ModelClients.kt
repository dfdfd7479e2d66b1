package com.intellij.ml.llm.completion.cloud.client

import ai.grazie.model.llm.profile.LLMProfileID
import com.intellij.ml.llm.completion.cloud.client.mainEditor.AnthropicClient
import com.intellij.ml.llm.completion.cloud.client.mainEditor.CodeCompleteTaskClient
import com.intellij.ml.llm.completion.cloud.client.mainEditor.CodestralClient
import com.intellij.ml.llm.completion.cloud.client.mainEditor.GoogleClient
import com.intellij.ml.llm.completion.cloud.client.mainEditor.MainEditorCloudCompletionClient
import com.intellij.ml.llm.completion.cloud.client.mainEditor.MellumClient
import com.intellij.ml.llm.completion.cloud.client.mainEditor.MistralClient
import com.intellij.ml.llm.completion.cloud.client.mainEditor.OpenAiClient

/**
 * The clients of the completion profiles the LLM service offers, by profile id. A forced model name
 * (registry key completion.cloud.forceModelSelection) is one of these ids.
 */
object ModelClients {
  /**
   * Builds a new map on each call; a profile id missing from it has no main-editor client, and a
   * forced name must equal one of these ids.
   */
  fun getClients(): Map<LLMProfileID, MainEditorCloudCompletionClient> = mapOf(
    LLMProfileID("mellum") to MellumClient,
    LLMProfileID("code-complete-fast") to CodeCompleteTaskClient.fast,
    LLMProfileID("openai") to OpenAiClient,
    LLMProfileID("anthropic") to AnthropicClient,
    LLMProfileID("google") to GoogleClient,
    LLMProfileID("mistral") to MistralClient,
    LLMProfileID("codestral") to CodestralClient,
  )
}
