/*
 * Rejects analyzed proposals whose inserted range in the analyzed file contains a comment, unless
 * completion was requested inside a comment, in which case every proposal passes.
 */
package com.intellij.ml.inline.completion.impl.postprocessing.filter

import com.intellij.ml.inline.completion.impl.AnalyzedMLCompletionProposal
import com.intellij.ml.inline.completion.impl.MLCompletionParameters
import com.intellij.ml.inline.completion.impl.kit.MLCompletionLanguageKit
import com.intellij.ml.inline.completion.impl.postprocessing.analyzer.CorrectnessAnalysisState
import com.intellij.ml.inline.completion.impl.postprocessing.util.MLCompletionCommentsUtil

/**
 * Filters completions that contain comments, unless completion is requested inside a comment.
 */
class CompletionContainsCommentFilter(
    private val kit: MLCompletionLanguageKit,
    private val parameters: MLCompletionParameters,
) : ProposalFilter.Adapter("contains comment") {
    override fun checkAnalyzed(proposal: AnalyzedMLCompletionProposal): Boolean {
        if (parameters.isComment) {
            return true
        }
        // Proposals that were never analyzed, or whose enrichment has no file, are kept because
        // there is nothing to search.
        return when (val correctnessState = proposal.correctnessState) {
            is CorrectnessAnalysisState.Analyzed -> {
                val (_, file, range) = correctnessState.enrichment
                // Only the file and range from the enrichment are used; the proposal is dropped as
                // soon as the comment search returns any result.
                if (file == null) true else MLCompletionCommentsUtil.findComments(kit, file, range, 1).isEmpty()
            }
            CorrectnessAnalysisState.Unknown -> true
        }
    }
}
