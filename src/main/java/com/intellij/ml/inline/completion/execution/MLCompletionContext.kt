package com.intellij.ml.inline.completion.execution

import com.intellij.ml.inline.completion.impl.MLCompletionRequest

/**
 * What a client sends to its model for one request, together with the state of the request it was made for.
 */
interface MLCompletionContext {
  /**
   * Ties the model's answer to the request state it was built from.
   */
  val requestSnapshot: MLCompletionRequest.Snapshot
}
