package com.intellij.ml.llm.completion.cloud.inline

import com.intellij.codeInsight.inline.completion.InlineCompletionRequest
import com.intellij.ml.inline.completion.impl.inline.MLCompletionDebounce
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds

/**
 * While the user types, cloud completion waits a little before the request and a little more before the
 * context is collected, so that a request is sent only when typing pauses.
 */
object CloudCompletionDebounce : MLCompletionDebounce() {
  /**
   * The wait before the provider starts.
   */
  override fun getDefaultProviderDebounce(request: InlineCompletionRequest): Duration = 50.milliseconds

  /**
   * The longer of the two waits: 150 ms here, against 50 ms before the request itself.
   */
  override fun getContextCollectionDebounce(request: InlineCompletionRequest): Duration = 150.milliseconds
}
