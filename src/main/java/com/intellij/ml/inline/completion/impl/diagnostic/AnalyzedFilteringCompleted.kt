package com.intellij.ml.inline.completion.impl.diagnostic

import com.intellij.ml.inline.completion.impl.AnalyzedMLCompletionProposal
import com.intellij.ml.inline.completion.impl.postprocessing.filter.ProposalFilter
import org.jetbrains.annotations.ApiStatus
import kotlin.time.Duration

/**
 * Filtering of analyzed proposals finished: each proposal with the filters it failed, and the time it took.
 */
@ApiStatus.Internal
data class AnalyzedFilteringCompleted internal constructor(
  val proposals: Map<AnalyzedMLCompletionProposal, List<ProposalFilter>>,
  val duration: Duration,
) : SessionMessagePayload()
