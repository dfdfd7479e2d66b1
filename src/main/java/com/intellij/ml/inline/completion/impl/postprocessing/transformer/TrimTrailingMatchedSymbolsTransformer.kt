/*
 * Shortens a proposal's suggestion by cutting its tail of characters whose indices appear in the
 * proposal's MATCHED_SYMBOLS_INDICES detail, stopping at the first unmatched character from the
 * end.
 */
package com.intellij.ml.inline.completion.impl.postprocessing.transformer

import com.intellij.ml.inline.completion.impl.MLCompletionProposalsDetails
import com.intellij.ml.inline.completion.impl.RawMLCompletionProposal

/**
 * This transformer removes all the trailing symbols, that were marked as matched by model.
 */
class TrimTrailingMatchedSymbolsTransformer : DiagnosableProposalTransformer("Trim trailing matched symbols") {
  override val order: Int
    get() = 600

  override fun transformRaw(proposal: RawMLCompletionProposal): RawMLCompletionProposal {
    return proposal.diagnoseMapping<RawMLCompletionProposal> {
      var finalLength = proposal.suggestion.length
      // Without that detail nothing counts as matched, so the text stays whole.
      val matchedIndices = proposal.details[MLCompletionProposalsDetails.MATCHED_SYMBOLS_INDICES] ?: emptySet()
      // Example: length 6 with indices {2,4,5} keeps 4 characters, because index 3 halts the scan.
      while (finalLength > 0 && matchedIndices.contains(finalLength - 1))
        --finalLength
      proposal.withSuggestion { it.take(finalLength) }
    }
  }

}
