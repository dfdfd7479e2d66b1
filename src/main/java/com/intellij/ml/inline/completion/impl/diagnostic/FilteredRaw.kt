/*
 * Session payload mapping each raw proposal to its list of proposal filters.
 */
package com.intellij.ml.inline.completion.impl.diagnostic

import com.intellij.ml.inline.completion.impl.RawMLCompletionProposal
import com.intellij.ml.inline.completion.impl.postprocessing.filter.ProposalFilter
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
public data class FilteredRaw(
  val items: Map<RawMLCompletionProposal, List<ProposalFilter>>
) : SessionMessagePayload() {
  /**
   * A getter, so it is recomputed from items on every access rather than cached.
   */
  val failures: Map<RawMLCompletionProposal, List<Class<out ProposalFilter>>> get() = items.proposalFailures()
}
