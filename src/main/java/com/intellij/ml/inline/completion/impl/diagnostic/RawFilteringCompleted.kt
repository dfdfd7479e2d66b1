/*
 * Session payload for a completed raw filtering step, mapping each raw proposal to a list of
 * filters and recording the duration.
 */
package com.intellij.ml.inline.completion.impl.diagnostic

import com.intellij.ml.inline.completion.impl.RawMLCompletionProposal
import com.intellij.ml.inline.completion.impl.postprocessing.filter.ProposalFilter
import org.jetbrains.annotations.ApiStatus
import kotlin.time.Duration

@ApiStatus.Internal
data class RawFilteringCompleted(
  val proposals: Map<RawMLCompletionProposal, List<ProposalFilter>>,
  val duration: Duration,
) : SessionMessagePayload()
