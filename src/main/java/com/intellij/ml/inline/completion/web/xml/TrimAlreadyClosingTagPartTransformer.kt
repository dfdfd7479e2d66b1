/*
 * Strips a closing tag from the end of a suggestion when the innermost tag at the caret, which
 * starts on the caret's line, already has a closing part, so accepting the suggestion does not add
 * that closing part again. The tag lookup runs lazily and only once per instance.
 */
package com.intellij.ml.inline.completion.web.xml

import com.intellij.ml.inline.completion.impl.RawMLCompletionProposal
import com.intellij.ml.inline.completion.impl.postprocessing.transformer.ProposalTransformer
import com.intellij.openapi.editor.Document
import com.intellij.psi.PsiFile
import com.intellij.psi.xml.XmlTag

/**
 * Fixes cases when proposal wraps original suffix with additional closing tag:
 * Original: A<caret></span>s
 * Suggestion: __
 * Completion: __</span>
 */
internal class TrimAlreadyClosingTagPartTransformer(
  file: PsiFile,
  document: Document,
  offset: Int,
) : ProposalTransformer {

  /**
   * Resolved on first use from the file, document and offset fixed at construction, then reused
   * for every proposal.
   */
  private val closestTag: XmlTag? by lazy {
    findClosestTagOnSameLine(file, document, offset)
  }

  private val isTagAlreadyClosed: Boolean by lazy {
    closestTag?.isTagClosed() ?: false
  }

  override fun transformRaw(proposal: RawMLCompletionProposal): RawMLCompletionProposal {
    // Copied to a local because a delegated property cannot be smart-cast after the null check.
    val closestTag = closestTag
    if (closestTag != null && isTagAlreadyClosed) {
      val name = closestTag.name
      // Example with tag span: "__</span" loses "</span" in the first step, while "__</span>"
      // skips that step and loses "</span>" in the second.
      return proposal.withSuggestion(
        proposal.suggestion
          .removeSuffix("</" + name)               // partially typed closing tag
          .removeSuffix("</" + name + ">")
      )
    }
    return proposal
  }

  override val order: Int = 40
}
