package com.intellij.ml.inline.completion.impl.kit

import com.intellij.lang.Language
import com.intellij.ml.inline.completion.impl.MLCompletionProposalSuffix
import com.intellij.ml.inline.completion.impl.RawMLCompletionProposal
import com.intellij.ml.inline.completion.impl.postprocessing.enclosure.MLCompletionEnclosuresDefinition
import com.intellij.ml.inline.completion.impl.postprocessing.enclosure.MLCompletionLexer
import com.intellij.ml.inline.completion.impl.postprocessing.enclosure.MLCompletionProposalsContext
import com.intellij.openapi.fileTypes.FileType

/**
 * The brackets and quotes of a language: how they are lexed, which closers a proposal misses, and how braces pair.
 */
interface MLCompletionEnclosuresSupporter {
  val definition: MLCompletionEnclosuresDefinition

  val lexer: MLCompletionLexer

  /**
   * The closers that [proposal] misses at the place described by [proposalsContext].
   */
  fun getMissingClosingComponents(
    proposalsContext: MLCompletionProposalsContext,
    proposal: RawMLCompletionProposal,
  ): List<MLCompletionProposalSuffix.ClosingComponent.Contained>

  /**
   * Takes both the file type and the language, so the matcher can differ for one language in
   * different file types.
   */
  fun getBraceMatcher(fileType: FileType, language: Language): MLCompletionBraceMatcher
}
