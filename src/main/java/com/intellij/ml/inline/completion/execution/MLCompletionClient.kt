package com.intellij.ml.inline.completion.execution

import com.intellij.ml.inline.completion.impl.MLCompletionRequest

/**
 * A model that completes code: it builds its own context from a request; null means it has nothing to send.
 */
interface MLCompletionClient<Context : MLCompletionContext, Request : MLCompletionRequest> {
  val name: String

  /**
   * Null when there is nothing to send for this request.
   */
  suspend fun composeContext(request: Request): Context?
}
