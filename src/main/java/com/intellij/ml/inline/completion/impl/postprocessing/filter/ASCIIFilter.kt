/*
 * Keeps a raw proposal only if each character is printable ASCII (space through tilde), a newline,
 * a tab or one of the two listed symbols; empty text passes.
 */
package com.intellij.ml.inline.completion.impl.postprocessing.filter

import com.intellij.ml.inline.completion.impl.RawMLCompletionProposal

/**
 * Filters completions with non-ASCII symbols in it.
 */
object ASCIIFilter : ProposalFilter.Adapter("non-ACII symbols") {
  override fun checkRaw(proposal: RawMLCompletionProposal) =
    proposal.suggestion.all { it in ' '..'~' || it == '⇥' || it == '⇤' || it == '\n' || it == '\t' }
}
