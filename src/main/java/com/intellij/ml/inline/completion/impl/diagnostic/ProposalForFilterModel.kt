/*
 * Session payload that bundles one analyzed proposal with an editor document, an offset into it
 * and the original PSI file.
 */
package com.intellij.ml.inline.completion.impl.diagnostic

import com.intellij.ml.inline.completion.impl.AnalyzedMLCompletionProposal
import com.intellij.openapi.editor.Document
import com.intellij.psi.PsiFile
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
data class ProposalForFilterModel(
  val proposal: AnalyzedMLCompletionProposal,
  val document: Document,
  val offset: Int,
  val originalFile: PsiFile,
) : SessionMessagePayload()
