package com.intellij.ml.inline.completion.impl.diagnostic

import com.intellij.ml.inline.completion.impl.MLCompletionProposal
import com.intellij.ml.inline.completion.impl.postprocessing.filter.ProposalFilter

/**
 * For each proposal, the classes of the filters that rejected it.
 */
internal fun <T : MLCompletionProposal> Map<T, List<ProposalFilter>>.proposalFailures(): Map<T, List<Class<out ProposalFilter>>> =
  mapValues { (_, filters) -> filters.map { it.javaClass } }
