/*
 * Builds a terminal completion context from a cloud completion request by reading the request
 * file's document text through its privacy wrapper and splitting it into a prompt and a command
 * prefix, keeping the request snapshot alongside.
 */
package com.intellij.ml.llm.terminal.completion

import com.intellij.ml.inline.completion.api.PStringEx
import com.intellij.ml.inline.completion.execution.MLCompletionContext
import com.intellij.ml.llm.completion.cloud.CloudCompletionRequest
import com.intellij.ml.llm.completion.cloud.privacy.PString
import com.intellij.ml.llm.privacy.extensions.privacySafe

data class TerminalCloudCompletionContext internal constructor(
  val prompt: PStringEx,
  val commandPrefix: PStringEx,
  override val requestSnapshot: CloudCompletionRequest.Snapshot
) : MLCompletionContext {

  companion object {

    suspend fun composeFrom(request: CloudCompletionRequest): TerminalCloudCompletionContext {
      val doc = request.parameters.file.viewProvider.document
      val text = doc.privacySafe(request.project).text
      // The first line holds the prompt, everything after it is the command typed so far.
      val promptSplit = text.split("\n", limit = 2)
      return TerminalCloudCompletionContext(
        prompt = PString(promptSplit.first().unwrap()),
        commandPrefix = promptSplit.getOrNull(1)?.let { PString(it.unwrap()) } ?: PString.EMPTY,
        requestSnapshot = request.snapshot()
      )
    }
  }
}
