/*
 * Drops trailing blank or whitespace-only lines from a proposal's suggestion, leaving earlier
 * lines untouched.
 */
package com.intellij.ml.inline.completion.impl.postprocessing.transformer

import com.intellij.ml.inline.completion.impl.RawMLCompletionProposal

class TrimTrailingLineBreaksTransformer : DiagnosableProposalTransformer("Trim trailing line breaks") {
  override val order: Int
    get() = 900

  override fun transformRaw(proposal: RawMLCompletionProposal): RawMLCompletionProposal {
    return proposal.diagnoseMapping<RawMLCompletionProposal> {
      // Rejoining with \n turns any \r\n breaks into \n; an all-blank suggestion becomes empty.
      val withoutTrailingEmptyLines = proposal.suggestion.lines().dropLastWhile { it.isBlank() }.joinToString("\n")
      proposal.withSuggestion(withoutTrailingEmptyLines)
    }
  }
}
