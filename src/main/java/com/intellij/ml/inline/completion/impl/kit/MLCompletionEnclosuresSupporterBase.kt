/*
 * Supplies default bracket and quote handling for inline completion proposals: three bracket
 * pairs, two quote characters, and a lexer built from them. getMissingClosingComponents lexes a
 * proposal, finds its unbalanced openers and returns the closers still needed. An opener already
 * matched by text after the caret is dropped unless that counterpart is already paired. Brace
 * matching is delegated to the platform matcher for the file type and language.
 */
package com.intellij.ml.inline.completion.impl.kit

import com.intellij.codeInsight.highlighting.BraceMatchingUtil
import com.intellij.lang.Language
import com.intellij.ml.inline.completion.impl.MLCompletionProposalSuffix
import com.intellij.ml.inline.completion.impl.MLCompletionProposalsDetails
import com.intellij.ml.inline.completion.impl.RawMLCompletionProposal
import com.intellij.ml.inline.completion.impl.postprocessing.enclosure.DumbMLCompletionLexer
import com.intellij.ml.inline.completion.impl.postprocessing.enclosure.MLCompletionEnclosuresDefinition
import com.intellij.ml.inline.completion.impl.postprocessing.enclosure.MLCompletionLexer
import com.intellij.ml.inline.completion.impl.postprocessing.enclosure.MLCompletionProposalsContext
import com.intellij.ml.inline.completion.impl.postprocessing.enclosure.enclosures
import com.intellij.ml.inline.completion.impl.postprocessing.enclosure.findBalanceBreakAware
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.util.TextRange

open class MLCompletionEnclosuresSupporterBase : MLCompletionEnclosuresSupporter {

  override val definition: MLCompletionEnclosuresDefinition =
    MLCompletionEnclosuresDefinition(
      openToClose = mapOf('(' to ')', '[' to ']', '{' to '}'),
      quotes = setOf('\'', '"')
    )

  /**
   * Lazy, so that a subclass overriding definition has set it before the lexer reads it; an eager
   * initializer would run during base construction.
   */
  override val lexer: MLCompletionLexer by lazy {
    DumbMLCompletionLexer(definition)
  }

  override fun getMissingClosingComponents(
    proposalsContext: MLCompletionProposalsContext,
    proposal: RawMLCompletionProposal
  ): List<MLCompletionProposalSuffix.ClosingComponent.Contained> {
    val proposalEnclosures = proposalsContext.lexemesOf(proposal).enclosures()

    val alreadyPaired = proposalsContext.afterOffset.alreadyPairedBracketsOffsets
    val matchedIndices = proposal.details.get(MLCompletionProposalsDetails.MATCHED_SYMBOLS_INDICES)?.toSortedSet() ?: sortedSetOf()
    // Keeps unmatched openers, and keeps matched ones only when paired. For example, with matched
    // offsets {3, 7} the opener at 7 has one matched offset before it, giving index 1, so it stays
    // only if 1 is in alreadyPaired.
    val balance = proposalEnclosures.findBalanceBreakAware(definition).filter { enclosure ->
      enclosure.offset !in matchedIndices || run {
        // a matched bracket is kept only if its counterpart after the caret is already paired
        val indexAfterCaret = matchedIndices.headSet(enclosure.offset).size
        indexAfterCaret in alreadyPaired
      }
    }

    // Each opener becomes its closing character spanning the opener's range; the list is reversed
    // so the opener found last is closed first.
    return balance.map { enclosure ->
      MLCompletionProposalSuffix.ClosingComponent.Enclosure(
        text = definition.openToClose.getValue(enclosure.text),
        range = TextRange.from(enclosure.offset, enclosure.text.length)
      )
    }.asReversed()
  }

  override fun getBraceMatcher(fileType: FileType, language: Language): MLCompletionBraceMatcher {
    val braceMatcher = BraceMatchingUtil.getBraceMatcher(fileType, language)
    return MLCompletionBraceMatcher.PlatformBased(braceMatcher)
  }
}
