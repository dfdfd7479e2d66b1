/*
 * Session payload mapping each analyzed proposal to its list of proposal filters.
 */
package com.intellij.ml.inline.completion.impl.diagnostic

import com.intellij.ml.inline.completion.impl.AnalyzedMLCompletionProposal
import com.intellij.ml.inline.completion.impl.postprocessing.filter.ProposalFilter
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
public data class FilteredAnalyzed(
  val items: Map<AnalyzedMLCompletionProposal, List<ProposalFilter>>
) : SessionMessagePayload() {
  /**
   * A getter, so it is derived again from items on every read and is never stored.
   */
  val failures: Map<AnalyzedMLCompletionProposal, List<Class<out ProposalFilter>>> get() = items.proposalFailures()
}
