/*
 * Sends a code-completion task for a context and turns the streamed text into one proposal.
 * getVariants takes a context such as the one composeContext builds, and passes it to the
 * subclass's sendCompletionTask.
 */
package com.intellij.ml.llm.completion.cloud.client.mainEditor

import ai.grazie.model.task.id.TaskTag

import com.intellij.ml.inline.completion.impl.StreamingProposal
import com.intellij.ml.llm.completion.cloud.CloudCompletionRequest
import com.intellij.ml.llm.completion.cloud.client.CompletionStreamingUtils
import com.intellij.ml.llm.completion.cloud.context.mainEditor.CloudCompletionContext
import com.intellij.ml.llm.completion.cloud.context.mainEditor.SimpleCloudCompletionTokenizer
import com.intellij.ml.llm.completion.cloud.context.mainEditor.TokenizerAwareContextComposer
import com.intellij.ml.llm.completion.cloud.context.mainEditor.toCloudContext

import kotlinx.coroutines.flow.Flow

sealed class CodeCompleteTaskClient : MainEditorCloudCompletionClient {

  /**
   * Read publicly but settable only from subclasses, which can tag the task they send.
   */
  open var taskTag: TaskTag? = null
    protected set

  protected abstract suspend fun sendCompletionTask(
    context: CloudCompletionContext
  ): Flow<String>

  override suspend fun composeContext(request: CloudCompletionRequest): CloudCompletionContext {
    // A new composer with a simple tokenizer and the fixed limits 6000 and 5 is built on every
    // call. Its data and request snapshot are merged into the result.
    val tokenizerAwareContextComposer = TokenizerAwareContextComposer(SimpleCloudCompletionTokenizer(), 6000, 5)
    val (data, snapshot) = tokenizerAwareContextComposer.compose(request)
    return data.toCloudContext(snapshot)
  }

  override suspend fun getVariants(context: CloudCompletionContext): List<StreamingProposal> {
    val stringFlow = sendCompletionTask(context)
    // The raw strings are regrouped into parts, then split into a first chunk and the rest, so the
    // whole stream fills a single proposal.
    val chunked = CompletionStreamingUtils.chunkByParts(stringFlow)
    val firstRest = CompletionStreamingUtils.chunkToFirstAndRest(chunked, true)
    return listOf(
      StreamingProposal(firstRest)
    )
  }

  companion object {
    /**
     * Each read of fast or alibaba creates a new client; alibaba differs only by its task tag.
     */
    val fast: CodeCompleteTaskClient
      get() = CodeCompleteFastTaskClient()

    val alibaba: CodeCompleteTaskClient
      get() = CodeCompleteFastTaskClient(TaskTag("alibaba-code-completion"))
  }
}
