/*
 * Trims trailing tag brackets from each suggestion through four suffix checks run in sequence.
 */
package com.intellij.ml.inline.completion.web.xml

import com.intellij.ml.inline.completion.impl.RawMLCompletionProposal
import com.intellij.ml.inline.completion.impl.postprocessing.transformer.ProposalTransformer

/**
 * Drops dangling tag brackets ("<", "<>", "</", "</>") left at the end of a suggestion.
 */
internal object XmlTrimBracketsTransformer : ProposalTransformer {
  override fun transformRaw(proposal: RawMLCompletionProposal): RawMLCompletionProposal {
    // Each removal sees the previous result. "x<>" is not changed by "<" and then loses "<>",
    // while "x</" loses only "</".
    return proposal.withSuggestion(
      proposal.suggestion
        .removeSuffix("<")
        .removeSuffix("<>")
        .removeSuffix("</")
        .removeSuffix("</>")
    )
  }

  override val order: Int = 50
}
