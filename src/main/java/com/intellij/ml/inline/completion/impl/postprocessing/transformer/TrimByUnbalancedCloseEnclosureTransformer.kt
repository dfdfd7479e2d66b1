package com.intellij.ml.inline.completion.impl.postprocessing.transformer

import com.intellij.ml.inline.completion.impl.MLCompletionProposalsDetails
import com.intellij.ml.inline.completion.impl.RawMLCompletionProposal
import com.intellij.ml.inline.completion.impl.kit.MLCompletionLanguageKit
import com.intellij.ml.inline.completion.impl.postprocessing.enclosure.EnclosureLexeme
import com.intellij.ml.inline.completion.impl.postprocessing.enclosure.MLCompletionEnclosuresDefinition
import com.intellij.ml.inline.completion.impl.postprocessing.enclosure.MLCompletionProposalsContext
import com.intellij.ml.inline.completion.impl.postprocessing.enclosure.enclosures
import com.intellij.ml.inline.completion.impl.postprocessing.enclosure.findBalanceBreakAware
import com.intellij.ml.inline.completion.impl.postprocessing.enclosure.findInvertedBalanceBreakAware

import java.util.ArrayList

/**
 * Completion can't create more enclosures than we have between the caret and the end of the line, taking into account
 * existing brackets before the completion position and immediately after it.
 */
internal class TrimByUnbalancedCloseEnclosureTransformer(
  kit: MLCompletionLanguageKit,
  private val context: MLCompletionProposalsContext
) : DiagnosableProposalTransformer("Trim by unbalanced bracket") {
  private val enclosuresDefinition: MLCompletionEnclosuresDefinition = kit.enclosures.definition

  /**
   * Computed once per transformer and reused for every proposal; holds the opening brackets left
   * unclosed before the caret, consumed from the end.
   */
  private val balanceBefore by lazy {
    context.lexemesBeforeOffset.enclosures().findBalanceBreakAware(enclosuresDefinition)
  }
  /**
   * Closing brackets after the caret with no opening partner, in the order they follow the caret.
   */
  private val balanceAfter by lazy {
    val alreadyPairedBracketsOffsets = context.afterOffset.alreadyPairedBracketsOffsets
    val completionOffset = context.offset
    // skip brackets past the end of the line that are already paired
    val filtered = context.afterOffset.lexemes.enclosures().filter { lexeme ->
      !(completionOffset + lexeme.offset >= context.lineRange.endOffset
       && alreadyPairedBracketsOffsets.contains(lexeme.offset))
    }
    filtered.findInvertedBalanceBreakAware(enclosuresDefinition)
  }

  override fun transformRaw(proposal: RawMLCompletionProposal): RawMLCompletionProposal = diagnoseMapping(proposal) {
    if (proposal.suggestion.isEmpty()) {
      return@diagnoseMapping proposal
    }
    // Positions in the suggestion that matched existing text after the caret; empty when the
    // detail is absent, so every bracket is then treated as new.
    val matchedIndices = proposal.details.get(MLCompletionProposalsDetails.MATCHED_SYMBOLS_INDICES)?.toSortedSet() ?: sortedSetOf()
    val allEnclosures = context.lexemesOf(proposal).enclosures()
    val alreadyPairedEnclosuresOffsets = context.afterOffset.alreadyPairedBracketsOffsets
    val stack = ArrayList<EnclosureLexeme>()
    // balanceBefore has brackets in reverse order, so we won't cut off opening brackets that have corresponding closing ones.
    // This index is used to store the index for unconsumed brackets
    var balanceBeforeIndex = balanceBefore.size - 1
    // A closing quote may close the quote surrounding the current line; this is allowed only once,
    // after that such a quote is treated as a usual one
    var lineSurroundingQuoteUsed = false
    for (enclosure in allEnclosures) {
      when (enclosure) {
        is EnclosureLexeme.Open -> stack.add(enclosure)
        is EnclosureLexeme.Close -> {
          var removeEnclosure = false
          // A close that pairs with the top of the stack pops it, unless the open was matched text
          // and the close was not.
          if (isMatch(stack.lastOrNull(), enclosure)) {
            val open = stack.last()
            if (enclosure is EnclosureLexeme.StringMarker) {
              removeEnclosure = true
            }
            else if (open.offset in matchedIndices && enclosure.offset !in matchedIndices) {
              // Counts matched positions before the open, turning its suggestion offset into an
              // index in the text after the caret.
              val indexAfterCaret = matchedIndices.headSet(open.offset).size
              if (indexAfterCaret !in alreadyPairedEnclosuresOffsets) {
                removeEnclosure = true
              }
            }
            else {
              // It is correct enclosure pair
              removeEnclosure = true
            }
            if (removeEnclosure) {
              stack.removeLast()
            }
          }
          else if (stack.isEmpty()) {
            // Probably either provided enclosure or balanceBefore doesn't have correct enclosure order (e.g. first closing, then opening)
            if (enclosure.offset in matchedIndices) {
              // Keep the enclosure matched with existing text
              removeEnclosure = true
            }
            else {
              // Only the innermost still-unconsumed open before the caret may be closed, and only
              // when the text after the caret does not already close it.
              val openEnclosureBefore = balanceBefore.getOrNull(balanceBeforeIndex)
              val closeEnclosureAfter = balanceAfter.firstOrNull()
              if (isMatch(openEnclosureBefore, enclosure)
                  && !isMatch(openEnclosureBefore, closeEnclosureAfter)) {
                removeEnclosure = true
                balanceBeforeIndex -= 1
              }
            }
            // Applies only while nothing before the caret is open, and at most once per proposal.
            if (!removeEnclosure
                && !lineSurroundingQuoteUsed
                && balanceBefore.isEmpty()
                && enclosure is EnclosureLexeme.StringMarker.Close) {
              // The quote may close the quote surrounding the current line
              val expectedCloseQuote =
                enclosuresDefinition.openToClose[context.lineSurroundingOpenQuote?.quote]
              if (expectedCloseQuote == enclosure.text) {
                lineSurroundingQuoteUsed = true
                removeEnclosure = true
              }
            }
          }
          if (!removeEnclosure) {
            // The first close that cannot be paired ends the suggestion just before that close,
            // and the rest is dropped.
            return@diagnoseMapping proposal.withSuggestion(proposal.suggestion.substring(0, enclosure.offset))
          }
        }
      }
    }
    proposal
  }

  private fun isMatch(open: EnclosureLexeme?, close: EnclosureLexeme?): Boolean {
    // it is closeToOpen, not openToClose here, because we want to find a corresponding open to current close
    return enclosuresDefinition.closeToOpen[close?.text]?.contains(open?.text) ?: false
  }

  /**
   * Runs after transformers with lower order and before those with higher order, such as suffix
   * trimming at 500.
   */
  override val order: Int = 400
}
