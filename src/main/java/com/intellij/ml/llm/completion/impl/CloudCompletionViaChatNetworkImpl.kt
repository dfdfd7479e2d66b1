/*
 * Sends inline-completion requests to the cloud LLM provider, either as a chat or as a
 * prefix/suffix completion, and returns each reply as a flow of text chunks. toCompletionChat
 * builds the privacy-safe chat that a CloudPrompt carries into sendChat, while sendCompletion
 * takes raw prefix and suffix strings. Both send paths return an empty flow when the client yields
 * no stream.
 */
package com.intellij.ml.llm.completion.impl

import ai.grazie.model.llm.chat.v5.LLMChat
import ai.grazie.model.llm.data.stream.LLMStreamText
import ai.grazie.model.llm.parameters.LLMParameters
import ai.grazie.model.llm.prompt.LLMPromptID
import ai.grazie.utils.attributes.Attributes
import com.intellij.ml.inline.completion.api.CloudCompletionViaChatNetworkAPI
import com.intellij.ml.inline.completion.api.CloudPrompt
import com.intellij.ml.inline.completion.api.LlmPromptIdEx
import com.intellij.ml.inline.completion.api.PStringEx
import com.intellij.ml.llm.completion.cloud.client.CompletionStreamingUtils.assertCollectedOnce
import com.intellij.ml.llm.core.clients.AiaLlmProviderClient
import com.intellij.ml.llm.grazie.adapters.LLMChatPrivacySafe
import com.intellij.ml.llm.grazie.adapters.buildPrivacySafe
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map

@Suppress("UnstableApiUsage")
object CloudCompletionViaChatNetworkImpl : CloudCompletionViaChatNetworkAPI<LLMChatPrivacySafe, CloudPrompt<LLMChatPrivacySafe>> {
  /**
   * A null part is left out, so passing both as null builds a chat with no messages.
   */
  override fun toCompletionChat(system: PStringEx?, user: PStringEx?): LLMChatPrivacySafe = LLMChat.buildPrivacySafe {
    if (system != null) {
      system(system.to())
    }
    if (user != null) {
      user(user.to())
    }
  }

  /**
   * The request is sent with temperature set to 0.0, and each chunk of the returned stream is
   * mapped to its content.
   */
  override suspend fun sendChat(project: Project, promptId: LlmPromptIdEx, message: CloudPrompt<LLMChatPrivacySafe>): Flow<String> =
    AiaLlmProviderClient.client.sendChatRequest(
      project = project,
      promptID = LLMPromptID(promptId.id),
      prompt = message.toChatMessage(),
      attributes = Attributes().put(
        LLMParameters.temperature,
        Attributes.Value.Double(0.0),
      ),
    )?.assertCollectedOnce()?.map { it.content } ?: emptyFlow()

  override suspend fun sendCompletion(project: Project, promptId: LlmPromptIdEx, prefix: PStringEx, suffix: PStringEx): Flow<String> {
    val client = AiaLlmProviderClient.client

    val stream = client.sendCompleteRequest(project, LLMPromptID(promptId.id), prefix.string, suffix.string) ?. assertCollectedOnce()
    // Only LLMStreamText chunks pass the filter, so other chunk types add no text to the result.
    return stream ?. filter { it is LLMStreamText } ?. map { it.content } ?: emptyFlow()
  }
}
