package com.intellij.ml.llm.completion.cloud.client.mainEditor

import ai.grazie.model.llm.prompt.LLMPromptID
import com.intellij.ml.inline.completion.api.LlmPromptIdEx
import com.intellij.ml.inline.completion.impl.StreamingProposal
import com.intellij.ml.llm.completion.cloud.client.CompletionStreamingUtils
import com.intellij.ml.llm.completion.cloud.client.mainEditor.prompts.CompletionChatTemplate
import com.intellij.ml.llm.completion.cloud.context.mainEditor.CloudCompletionContext
import com.intellij.ml.llm.completion.impl.CloudCompletionViaChatNetworkImpl

/**
 * A client that completes code through a chat model: the template turns the context into one chat prompt,
 * the answer is streamed back, cleaned by the prompt and split into the first line and the rest.
 */
interface ChatCompletionClient : MainEditorCloudCompletionClient {
  val promptTemplate: CompletionChatTemplate

  val promptId: LLMPromptID

  /**
   * Always answers one proposal; more variants would need more requests.
   */
  override suspend fun getVariants(context: CloudCompletionContext): List<StreamingProposal> {
    val kit = context.requestSnapshot.languageKit
    val prompt = promptTemplate.compose(kit, context)
    val answer = CloudCompletionViaChatNetworkImpl.sendChat(context.requestSnapshot.project, LlmPromptIdEx(promptId.id), prompt)
    // Post-processing works on the line-aligned parts, and the split into first line and rest
    // comes after it.
    val parts = prompt.postProcess(kit, CompletionStreamingUtils.chunkByParts(answer))
    // With true, the text after the first line is sent as the second piece.
    return listOf(StreamingProposal(CompletionStreamingUtils.chunkToFirstAndRest(parts, true)))
  }
}
