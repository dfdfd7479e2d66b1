/*
 * Session payload holding the analyzed result proposals together with a wall-clock timestamp.
 */
package com.intellij.ml.inline.completion.impl.diagnostic

import com.intellij.ml.inline.completion.impl.AnalyzedMLCompletionProposal
import org.jetbrains.annotations.ApiStatus
import java.time.Instant

@ApiStatus.Internal
data class ResultProposals(
  val proposals: List<AnalyzedMLCompletionProposal>,
  val timestamp: Instant,
) : SessionMessagePayload()
