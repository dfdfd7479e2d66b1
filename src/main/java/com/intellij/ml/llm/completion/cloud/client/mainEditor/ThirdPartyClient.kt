/*
 * Serves inline completion from a user-selected third-party model: composeContext builds a prompt
 * context with a factory chosen for that model, and getVariants sends its prompt, suffix and stop
 * tokens through a provider client, keeps only the streamed text and returns it as one proposal
 * streamed first line, then rest.
 */
package com.intellij.ml.llm.completion.cloud.client.mainEditor

import ai.grazie.model.llm.data.stream.LLMStreamData
import com.intellij.ml.inline.completion.impl.StreamingProposal
import com.intellij.ml.inline.completion.impl.kit.StreamingPolicy
import com.intellij.ml.llm.completion.cloud.CloudCompletionRequest
import com.intellij.ml.llm.completion.cloud.LocalModelUtils
import com.intellij.ml.llm.completion.cloud.client.CloudCompletionClient
import com.intellij.ml.llm.completion.cloud.client.CompletionStreamingUtils
import com.intellij.ml.llm.completion.cloud.client.mainEditor.prompts.ThirdPartyPromptContext
import com.intellij.ml.llm.completion.cloud.client.mainEditor.prompts.selectFactoryFor
import com.intellij.ml.llm.core.COMPLETION_INLINE_PROMPT_ID
import com.intellij.ml.llm.core.providers.AiaThirdPartyLlmProviderClient
import com.intellij.ml.llm.core.providers.ThirdPartyLLMProfileId
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.map

object ThirdPartyClient : CloudCompletionClient<ThirdPartyPromptContext> {
  override val name: String
    get() = "Third Party ${selectedModel.id}"

  /**
   * Read anew on each access; throws IllegalStateException when no local model is selected, which
   * also makes name and composeContext throw.
   */
  val selectedModel: ThirdPartyLLMProfileId
    get() = LocalModelUtils.getSelectedLocalModel() ?: error("No model selected")

  /**
   * A new provider client is created on each read.
   */
  val client: AiaThirdPartyLlmProviderClient
    get() = AiaThirdPartyLlmProviderClient()

  override fun getStreamingPolicy(): StreamingPolicy = StreamingPolicy.FIRST_LINE_THEN_REST

  override suspend fun composeContext(request: CloudCompletionRequest): ThirdPartyPromptContext {
    return selectFactoryFor(selectedModel).create(request)
  }

  private fun stopTokens(context: ThirdPartyPromptContext): List<String> {
    return if (context.requestSnapshot.multiLine.isApplicable) {
      context.stopTokens
    }
    else {
      // Single-line requests also stop at a line break, including one right after a closing
      // bracket or a comma.
      context.stopTokens + listOf("\n", ")\n", "]\n", "}\n", ",\n")
    }
  }

  override suspend fun getVariants(context: ThirdPartyPromptContext): List<StreamingProposal> {
    // Reads the getter once, so the whole request uses a single client instance.
    val client = client
    val thirdPartyStreamingFlow = client
      .sendCompleteRequest(context.requestSnapshot.project,
                           COMPLETION_INLINE_PROMPT_ID,
                           context.prompt,
                           context.suffix,
                           stopTokens(context))
      ?: return emptyList()

    // Stream items other than LLMStreamData are dropped.
    val textFlow = thirdPartyStreamingFlow
      .filterIsInstance<LLMStreamData>()
      .map { it.content }

    val chunkedFlow = CompletionStreamingUtils.chunkByParts(textFlow)
    return listOf(StreamingProposal(CompletionStreamingUtils.chunkToFirstAndRest(chunkedFlow, true)))
  }

}
