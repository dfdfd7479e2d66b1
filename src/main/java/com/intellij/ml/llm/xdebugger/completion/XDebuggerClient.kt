package com.intellij.ml.llm.xdebugger.completion

import com.intellij.ml.inline.completion.api.PStringEx
import com.intellij.ml.inline.completion.impl.StreamingProposal
import com.intellij.ml.llm.completion.cloud.CloudCompletionRequest
import com.intellij.ml.llm.completion.cloud.client.CloudCompletionClient
import com.intellij.ml.llm.completion.cloud.client.CompletionStreamingUtils
import com.intellij.ml.llm.completion.cloud.privacy.PString
import com.intellij.ml.llm.core.COMPLETION_INLINE_PROMPT_ID
import com.intellij.ml.llm.core.clients.AiaLlmProviderClient
import com.intellij.ml.llm.privacy.extensions.privacySafe
import com.intellij.openapi.application.readAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import kotlinx.coroutines.flow.map

/**
 * Completes expressions typed in the debugger: the source file around the paused position and the
 * variables of the frame come first in the prompt, then the expression typed so far; the answer is
 * one line.
 */
object XDebuggerClient : CloudCompletionClient<XDebuggerCloudCompletionContext> {
  override val name: String = "Debugger expressions"

  /**
   * Null when no context can be composed for the request.
   */
  override suspend fun composeContext(request: CloudCompletionRequest): XDebuggerCloudCompletionContext? =
    XDebuggerCloudCompletionContext.composeFrom(request)

  override suspend fun getVariants(context: XDebuggerCloudCompletionContext): List<StreamingProposal> {
    // Builds a prompt such as "File a.kt, paused at the
    // mark:\n…<paused>…\n\nVariables:\n…\n\nExpression: foo." The Variables block is dropped when
    // none are known.
    val prefix = buildString {
      append("File ").append(context.filepath.string).append(", paused at the mark:\n")
      append(context.filePrefix.string).append("<paused>").append(context.fileSuffix.string).append("\n\n")
      context.visibleVariables?.let { append("Variables:\n").append(it.unwrap()).append("\n\n") }
      append("Expression: ").append(context.expressionPrefix.string)
    }
    // No stream gives no proposals. The text after the caret in the expression goes as the suffix.
    val stream = AiaLlmProviderClient.client.sendCompleteRequest(context.requestSnapshot.project, COMPLETION_INLINE_PROMPT_ID, prefix,
                                                                 context.expressionSuffix.string) ?: return emptyList()
    val parts = CompletionStreamingUtils.chunkByParts(stream.map { it.content })
    return listOf(StreamingProposal(CompletionStreamingUtils.chunkToFirstAndRest(parts, false)))
  }
}

/** The text of [document] before and after [offset], as the privacy layer lets it be sent. */
internal suspend fun extractText(project: Project, document: Document, offset: Int): Pair<PStringEx, PStringEx> = readAction {
  // Both halves come from one privacy-safe view read under a single read action. offset has to lie
  // within 0..textLength.
  val text = document.privacySafe(project)
  PString(text.getText(TextRange(0, offset)).unwrap()) to PString(text.getText(TextRange(offset, document.textLength)).unwrap())
}
