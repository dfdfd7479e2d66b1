package com.intellij.ml.llm.completion.cloud.context.mainEditor

import com.intellij.ml.inline.completion.api.PStringEx
import com.intellij.ml.inline.completion.execution.MLCompletionContext
import com.intellij.ml.llm.completion.cloud.CloudCompletionRequest

/**
 * What a main-editor cloud client sends: the file's text before and after the caret, its path in the project,
 * and items of other files, all trimmed to the client's token budget.
 */
data class CloudCompletionContext(
  val prefix: PStringEx,
  val suffix: PStringEx,
  val filepath: PStringEx,
  val items: List<ContextItem>,
  override val requestSnapshot: CloudCompletionRequest.Snapshot,
) : MLCompletionContext {
  companion object {
    /**
     * The default context: the file collector's prefix and suffix and the kit's context items, as many of the
     * collector's files as fit into the default budget.
     */
    suspend fun composeFrom(request: CloudCompletionRequest): CloudCompletionContext {
      // The collector's file limit caps how many files the composer reads.
      val composer = TokenizerAwareContextComposer(maxContextFiles = request.languageKit.contextCollector.maxFiles)
      // The snapshot comes back with the data, and the context is built on it, not on the request.
      val (data, snapshot) = composer.compose(request)
      return data.toCloudContext(snapshot)
    }
  }
}
