/*
 * Builds the commit-message prompt from the file collector's prefix and suffix, with a branch
 * header placed before the prefix. It sends the result through AiaLlmProviderClient with the
 * inline completion prompt id and turns the stream into a single StreamingProposal.
 */
package com.intellij.ml.llm.vcs.completion

import com.intellij.ml.inline.completion.impl.StreamingProposal
import com.intellij.ml.llm.completion.cloud.CloudCompletionRequest
import com.intellij.ml.llm.completion.cloud.client.CloudCompletionClient
import com.intellij.ml.llm.completion.cloud.client.CompletionStreamingUtils
import com.intellij.ml.llm.completion.cloud.context.mainEditor.CloudCompletionContext
import com.intellij.ml.llm.completion.cloud.privacy.PString
import com.intellij.ml.llm.core.COMPLETION_INLINE_PROMPT_ID
import com.intellij.ml.llm.core.clients.AiaLlmProviderClient
import git4idea.repo.GitRepositoryManager
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

/**
 * Completes commit messages: the message typed so far goes to the LLM service after a line that
 * names the branch being committed to, and the answer is streamed back line by line.
 */
object CommitMessagesClient : CloudCompletionClient<CloudCompletionContext> {
  override val name: String = "Commit messages"

  override suspend fun composeContext(request: CloudCompletionRequest): CloudCompletionContext {
    val fileContext = request.languageKit.fileCollector.collect(request)
    // Only the first repository is used. With no repository or no current branch, the name is null
    // and no header is added.
    val branch = GitRepositoryManager.getInstance(request.project).repositories.firstOrNull()?.currentBranchName
    // The branch name passes through CommitMessageBranchPrivacyWrapper before it is written. For a
    // branch main, the prompt begins with "Branch: " plus the wrapped name and a blank line.
    val header = branch?.let { "Branch: ${CommitMessageBranchPrivacyWrapper(it).getBranch().unwrap()}\n\n" } ?: ""
    // The file collector's suffix is kept. The third field is empty and no context items are
    // passed.
    return CloudCompletionContext(PString(header + fileContext.prefix.string), fileContext.suffix, PString.EMPTY, emptyList(), request.snapshot())
  }

  /**
   * chunkByParts splits the streamed text, and chunkToFirstAndRest is called with true.
   * XDebuggerClient makes the same call with false.
   */
  override suspend fun getVariants(context: CloudCompletionContext): List<StreamingProposal> {
    val parts = CompletionStreamingUtils.chunkByParts(send(context))
    return listOf(StreamingProposal(CompletionStreamingUtils.chunkToFirstAndRest(parts, true)))
  }

  private suspend fun send(context: CloudCompletionContext): Flow<String> {
    // When the provider returns no stream, an empty flow is used instead, so getVariants still
    // builds one proposal but with no chunks.
    val stream = AiaLlmProviderClient.client.sendCompleteRequest(context.requestSnapshot.project, COMPLETION_INLINE_PROMPT_ID,
                                                                 context.prefix.string, context.suffix.string) ?: return emptyFlow()
    return CommitMessagesClientSendInlinedMapClosure(stream)
  }
}
