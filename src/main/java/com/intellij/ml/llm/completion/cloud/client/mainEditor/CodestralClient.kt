/*
 * Routes inline completion through the chat network call under a fixed Codestral prompt id. It
 * sends the context's prefix and suffix and maps each streamed string to proposal data.
 */
package com.intellij.ml.llm.completion.cloud.client.mainEditor

import com.intellij.ml.inline.completion.api.LlmPromptIdEx
import com.intellij.ml.inline.completion.impl.StreamingProposal
import com.intellij.ml.llm.completion.cloud.context.mainEditor.CloudCompletionContext
import com.intellij.ml.llm.completion.impl.CloudCompletionViaChatNetworkImpl

import kotlinx.coroutines.flow.map

object CodestralClient : MainEditorCloudCompletionClient {
  override val name = "Codestral"

  override suspend fun getVariants(context: CloudCompletionContext): List<StreamingProposal> {
    val flow = CloudCompletionViaChatNetworkImpl.sendCompletion(
      context.requestSnapshot.project,
      LlmPromptIdEx("ij.completion.inline.codestral"),
      context.prefix,
      context.suffix,
    ).map(StreamingProposal::Data)
    // The whole stream goes into one proposal, so the list always holds exactly one element.
    return listOf(StreamingProposal(flow))
  }
}
