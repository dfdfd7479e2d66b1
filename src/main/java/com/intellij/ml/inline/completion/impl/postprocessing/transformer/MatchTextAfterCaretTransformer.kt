/*
 * Proposal transformer that runs MLCompletionSkipTextMatcher, built from the given language kit
 * and proposals context, on each raw proposal inside diagnoseMapping; it reports order 300.
 */
package com.intellij.ml.inline.completion.impl.postprocessing.transformer

import com.intellij.ml.inline.completion.impl.RawMLCompletionProposal
import com.intellij.ml.inline.completion.impl.kit.MLCompletionLanguageKit
import com.intellij.ml.inline.completion.impl.postprocessing.enclosure.MLCompletionProposalsContext
import com.intellij.ml.inline.completion.impl.postprocessing.enclosure.MLCompletionSkipTextMatcher

internal class MatchTextAfterCaretTransformer(
  kit: MLCompletionLanguageKit,
  context: MLCompletionProposalsContext,
) : DiagnosableProposalTransformer("Match text after caret") {
  private val skipTextMatcher = MLCompletionSkipTextMatcher(kit, context)

  override fun transformRaw(proposal: RawMLCompletionProposal): RawMLCompletionProposal {
    return diagnoseMapping(proposal) {
      // An empty suggestion is returned unchanged without calling the matcher.
      if (proposal.suggestion.isEmpty()) return@diagnoseMapping proposal
      skipTextMatcher.performMatching(proposal)
    }
  }

  override val order: Int
    get() = 300
}
