/*
 * Session payload base recording a proposal list before and after a transformation, and how long
 * it took.
 */
package com.intellij.ml.inline.completion.impl.diagnostic

import com.intellij.ml.inline.completion.impl.MLCompletionProposal

import kotlin.time.Duration

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
sealed class Mappings : SessionMessagePayload() {
  abstract val before: List<MLCompletionProposal>
  abstract val after: List<MLCompletionProposal>
  abstract val duration: Duration
}
