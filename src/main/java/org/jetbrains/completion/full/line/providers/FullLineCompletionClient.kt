package org.jetbrains.completion.full.line.providers

import com.intellij.ml.inline.completion.execution.MLCompletionClient
import com.intellij.ml.inline.completion.execution.MLCompletionContext
import com.intellij.ml.inline.completion.impl.MLCompletionRequest
import org.jetbrains.completion.full.line.request.FullLineRequest

/**
 * A model that completes the line: it is given the formatted code before the caret (and, for a fill-in-the-middle
 * model, the code after it) and answers with its variants of the rest of the line, best first.
 */
interface FullLineCompletionClient : MLCompletionClient<FullLineCompletionClient.Context, FullLineRequest> {
  /** Whether this client can serve the request's language now. */
  fun isSuitable(request: FullLineRequest): Boolean

  /**
   * Suspends while the model runs; the variants are the rest of the line, best first, and the list
   * may be empty.
   */
  suspend fun complete(context: Context): List<String>

  /**
   * Everything a model call needs; prefix is already formatted for the model.
   */
  class Context(
    override val requestSnapshot: MLCompletionRequest.Snapshot,
    val languageId: String,
    val modelVersion: String,
    val prefix: String,
    /** Null unless the model fills in the middle. */
    val suffix: String?,
    val multiline: Boolean,
  ) : MLCompletionContext

  /**
   * An empty companion, so extension functions can be declared on it and called on the interface
   * name.
   */
  companion object
}
