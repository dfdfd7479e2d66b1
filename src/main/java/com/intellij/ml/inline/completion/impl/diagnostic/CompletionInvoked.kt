package com.intellij.ml.inline.completion.impl.diagnostic

import com.intellij.codeInsight.inline.completion.InlineCompletionRequest
import org.jetbrains.annotations.ApiStatus
import java.time.Instant

/**
 * A provider started to handle a request; the experiment version is the provider's A/B group, if any.
 */
@ApiStatus.Internal
data class CompletionInvoked(
  val request: InlineCompletionRequest,
  val timestamp: Instant,
  val experimentVersion: Int?,
) : SessionMessagePayload()
