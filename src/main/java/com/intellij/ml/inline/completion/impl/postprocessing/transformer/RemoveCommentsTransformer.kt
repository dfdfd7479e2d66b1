/*
 * Works only on analyzed proposals, while raw ones pass through unchanged. Comment offsets come
 * from the file and range in the correctness enrichment, and the comment search is done by
 * MLCompletionCommentsUtil.
 */
package com.intellij.ml.inline.completion.impl.postprocessing.transformer

import com.intellij.ml.inline.completion.impl.AnalyzedMLCompletionProposal
import com.intellij.ml.inline.completion.impl.MLCompletionParameters
import com.intellij.ml.inline.completion.impl.RawMLCompletionProposal
import com.intellij.ml.inline.completion.impl.kit.MLCompletionLanguageKit
import com.intellij.ml.inline.completion.impl.postprocessing.analyzer.CorrectnessAnalysisState
import com.intellij.ml.inline.completion.impl.postprocessing.util.MLCompletionCommentsUtil

/**
 * Trims a single trailing comment, together with the whitespace before it, from the proposal's suggestion.
 */
class RemoveCommentsTransformer(
  private val kit: MLCompletionLanguageKit,
  private val parameters: MLCompletionParameters,
) : DiagnosableProposalTransformer("Remove comments") {
  override fun transformRaw(proposal: RawMLCompletionProposal): RawMLCompletionProposal {
    return proposal
  }

  override fun transformAnalyzed(proposal: AnalyzedMLCompletionProposal): AnalyzedMLCompletionProposal {
    return diagnoseMapping(proposal) {
      // When completion is requested inside a comment, the suggestion is left as it is.
      if (parameters.isComment) return@diagnoseMapping proposal
      return@diagnoseMapping when (val correctnessState = proposal.correctnessState) {
        is CorrectnessAnalysisState.Analyzed -> {
          val (_, file, range) = correctnessState.enrichment
          if (file == null) return@diagnoseMapping proposal
          val comments = MLCompletionCommentsUtil.findComments(kit, file, range)
          // Nothing is trimmed unless exactly one comment is found and it ends exactly where the
          // analyzed range ends.
          val singleComment = comments.singleOrNull() ?: return@diagnoseMapping proposal
          if (range.endOffset != singleComment.endOffset) return@diagnoseMapping proposal
          // Shifting by the range start turns file offsets into suggestion offsets. Example: range
          // 100..112 over "x = 1 // set" with comment 106..112 gives start 6; the loop below steps
          // back over the space to 5, leaving "x = 1".
          val commentRelativeRange = singleComment.shiftLeft(range.startOffset)

          var suggestionTruncateEnd = commentRelativeRange.startOffset
          // If only whitespace comes before the comment, the loop reaches 0 and the proposal is
          // kept whole rather than emptied.
          while (suggestionTruncateEnd > 0 && proposal.suggestion[suggestionTruncateEnd - 1].isWhitespace()) suggestionTruncateEnd--

          if (suggestionTruncateEnd == 0) return@diagnoseMapping proposal
          // If trimSuffix returns null, the original proposal is kept.
          return@diagnoseMapping proposal.trimSuffix(proposal.suggestion.drop(suggestionTruncateEnd)) ?: proposal
        }
        CorrectnessAnalysisState.Unknown -> proposal
      }
    }
  }

  override val order: Int
    get() = 1000
}
