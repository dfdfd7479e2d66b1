/*
 * Completes plain text by sending only the prefix string, tagged as English, to a text-completion
 * task. Its context comes from a lightweight composer instead of a token-bounded one.
 */
package com.intellij.ml.llm.completion.cloud.client.mainEditor

import ai.grazie.nlp.langs.Language

import com.intellij.ml.inline.completion.impl.StreamingProposal
import com.intellij.ml.llm.completion.cloud.CloudCompletionRequest
import com.intellij.ml.llm.completion.cloud.context.mainEditor.CloudCompletionContext
import com.intellij.ml.llm.completion.impl.CloudCompletionTextNetworkImpl

import kotlinx.coroutines.flow.flowOf
import com.intellij.ml.llm.completion.cloud.privacy.PString

object GrazieProCompletionClient : MainEditorCloudCompletionClient {

  override val name: String = "Grazie Pro"

  override suspend fun composeContext(request: CloudCompletionRequest): CloudCompletionContext {
    return CloudCompletionContext.composeLightweightFrom(request)
  }

  override suspend fun getVariants(context: CloudCompletionContext): List<StreamingProposal> {
    // The suffix and extra context are ignored here. Each returned completion becomes its own
    // proposal whose flow emits just that one item, so an empty result gives no proposals.
    return CloudCompletionTextNetworkImpl.sendTextCompletionsTask(
      project = context.requestSnapshot.project,
      CloudTextCompletionData(
        string = context.prefix.string,
        language = Language.ENGLISH
      )
    ).map { StreamingProposal(flowOf(StreamingProposal.Data(it))) }
  }
}

// Builds a context from the current file's prefix and suffix only, with no additional context files
private suspend fun CloudCompletionContext.Companion.composeLightweightFrom(request: CloudCompletionRequest): CloudCompletionContext {
    val fileContext = request.languageKit.fileCollector.collect(request)
    // PString.EMPTY and the empty list leave the extra-context slots blank, while the snapshot
    // carries the project that getVariants reads.
    return CloudCompletionContext(
        fileContext.prefix,
        fileContext.suffix,
        PString.EMPTY,
        emptyList(),
        request.snapshot(),
    )
}
