/*
 * Builds one enclosure context from the editor when constructed and reuses it for every proposal
 * given to getSuffix. getSuffix asks the kit's enclosures which closing components the proposal
 * leaves missing and wraps them as the proposal's suffix.
 */
package com.intellij.ml.inline.completion.impl.postprocessing.analyzer

import com.intellij.ml.inline.completion.impl.MLCompletionProposalSuffix
import com.intellij.ml.inline.completion.impl.RawMLCompletionProposal
import com.intellij.ml.inline.completion.impl.kit.MLCompletionLanguageKit
import com.intellij.ml.inline.completion.impl.postprocessing.enclosure.MLCompletionProposalsContext
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiFile

/**
 * Computes the closers that a proposal opens but does not close, shown after it as its suffix.
 */
internal class MLProposalSuffixComputer(
  private val kit: MLCompletionLanguageKit,
  file: PsiFile,
  editor: Editor,
  offset: Int,
) {
  /**
   * Lexes the editor text once for all proposals; the context's factory requires a read lock, so
   * construction must happen under one.
   */
  private val context = MLCompletionProposalsContext(kit, editor, offset, file)

  fun getSuffix(proposal: RawMLCompletionProposal): MLCompletionProposalSuffix {
    val components = kit.enclosures.getMissingClosingComponents(context, proposal)
    // An empty list maps to the shared EMPTY suffix rather than to a new wrapper.
    return if (components.isEmpty()) MLCompletionProposalSuffix.EMPTY else MLCompletionProposalSuffix(components)
  }
}
