/*
 * Rejects a raw proposal whose details mark it as filtered by the cloud filter model and keeps
 * every other proposal.
 */
package com.intellij.ml.inline.completion.impl.postprocessing.filter

import com.intellij.ml.inline.completion.impl.MLCompletionProposalsDetails
import com.intellij.ml.inline.completion.impl.RawMLCompletionProposal

object CloudControlModelFilter : ProposalFilter.Adapter("cloud control model rejected completion") {
  override fun checkRaw(proposal: RawMLCompletionProposal): Boolean {
    // Comparing with true treats a missing key or a non-Boolean value as not rejected.
    val isRejected = proposal.details[MLCompletionProposalsDetails.CLOUD_FILTER_MODEL_FILTERED] == true
    return !isRejected
  }
}
