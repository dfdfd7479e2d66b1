/*
 * Measures how many trailing characters of a single-line suggestion already appear at the start of
 * the text after the caret. matchProposalEnd reads the current line from the shared context and
 * splits both strings into tokens, where runs of spaces compare equal whatever their length. It
 * then runs a Z-function over the tokens joined by a separator. Finally it converts token matches
 * back to character counts and returns the length of the earliest suggestion suffix that matches
 * the line's start.
 */
package com.intellij.ml.inline.completion.impl.postprocessing.transformer

import com.intellij.ml.inline.completion.impl.MLCompletionProposalsDetails
import com.intellij.ml.inline.completion.impl.RawMLCompletionProposal
import com.intellij.ml.inline.completion.impl.postprocessing.enclosure.MLCompletionProposalsContext

class MLCompletionProposalMatcher(private val context: MLCompletionProposalsContext) {
  fun matchProposalEnd(proposal: RawMLCompletionProposal): Int {
    // Multi-line suggestions always give 0; together with reading only the first line below, this
    // keeps matching on one line.
    if ('\n' in proposal.suggestion) return 0
    val matchedEnclosures = proposal
      .details.get(MLCompletionProposalsDetails.MATCHED_SYMBOLS_INDICES)
      ?.filter { it < proposal.suggestion.length } ?: emptyList()

    // Character positions up to and including the last matched enclosure index are skipped in the
    // search below; with no indices the search starts at 0.
    val suggestionMatchStartOffset = (matchedEnclosures.maxOrNull() ?: -1) + 1
    // do not attempt to match rbraces if braces somehow inserted on different lines
    val actualLineAfterOffset = firstLine(context.afterOffset.text)
      .drop(matchedEnclosures.size)

    val similarity = findSimilarityNeglectingSpaces(actualLineAfterOffset, proposal.suggestion)

    // Picks the smallest character index whose match runs through the end of the suggestion and
    // returns that suffix's length. Example: suggestion "a  )" against line " )" matches from
    // index 1 over 3 characters (two spaces count as one Spaces token), so 3 is returned.
    return similarity.asSequence()
                     .withIndex()
                     .drop(suggestionMatchStartOffset)
                     .filter { (index, score) -> index + score >= proposal.suggestion.length }
                     .filter { (_, score) -> score > 0 }
                     .minByOrNull { it.index }
                     ?.index
                     ?.let { proposal.suggestion.length - it }
                     ?: 0
  }

  /**
   * Searches different variations of proposal against actual line after the caret.  Will attempt to ignore changes in indentation.
   **/
  private fun findSimilarityNeglectingSpaces(
    lineAfterCompletion: String,
    proposal: String,
  ): List<Int> {
    val lineTokens = lineAfterCompletion.tokenize()
    val proposalTokens = proposal.tokenize()


    // Tokens are indexed as the line, then one Virtual separator, then the proposal; Virtual
    // equals only itself, so no match runs from the proposal into the line's end.
    val length = lineTokens.size + 1 + proposalTokens.size
    val zTokens = IntArray(length)
    var l = 0
    var r = 0
    // Z-function: zTokens[i] counts tokens from i that equal the sequence's prefix, which is the
    // line's tokens; [l, r] is the rightmost matched window, used to seed values without
    // rescanning.
    for (i in 1 until length) {
      if (i <= r) {
        zTokens[i] = minOf(r - i + 1, zTokens[i - l])
      }
      while (i + zTokens[i] < length && lineTokens.getToken(proposalTokens, zTokens[i]) == lineTokens.getToken(
          proposalTokens,
          i + zTokens[i]
        )
      ) {
        zTokens[i]++
      }
      if (i + zTokens[i] - 1 > r) {
        l = i
        r = i + zTokens[i] - 1
      }
    }

    // Prefix sums of token character lengths turn a count of matched tokens into a count of
    // characters, since one Spaces token spans its whole run.
    val proposalTokensLengthPrefixSum = IntArray(proposalTokens.size + 1)
    for (i in proposalTokens.indices) {
      proposalTokensLengthPrefixSum[i + 1] = proposalTokensLengthPrefixSum[i] + proposalTokens[i].length
    }

    val z = MutableList(proposal.length) { 0 }
    val offsetToProposal = lineTokens.size + 1
    var actualIndex = 0
    // Each proposal token's match length is stored at the character index where that token starts;
    // other indices and unmatched tokens stay 0.
    for (i in proposalTokens.indices) {
      if (zTokens[i + offsetToProposal] == 0) {
        // pass
      }
      else {
        z[actualIndex] =
          proposalTokensLengthPrefixSum[i + zTokens[i + offsetToProposal]] - proposalTokensLengthPrefixSum[i]
      }
      actualIndex += proposalTokens[i].length
    }

    return z
  }

  private fun firstLine(text: String) = text.takeWhile { it != '\n' }

  private sealed class MatchToken {
    data class Symbol(val sym: Char) : MatchToken()

    data object Virtual : MatchToken()
    /**
     * Any two Spaces tokens are equal regardless of count, so indentation differences are ignored,
     * while length still reports the real width.
     */
    class Spaces(val count: Int) : MatchToken() {
      override fun equals(other: Any?) = other is Spaces
      override fun hashCode() = 0
    }

    val length get() = when (this) {
      is Symbol -> 1
      is Spaces -> count
      Virtual -> 0
    }
  }

  /**
   * Only ' ' is grouped into Spaces; tabs and other whitespace each become a single Symbol token.
   */
  private fun String.tokenize(): List<MatchToken> {
    val l = mutableListOf<MatchToken>()
    var index = 0
    while (index < length) {
      if (this[index] == ' ') {
        val initialIndex = index
        while (index < length && this[index] == ' ') ++index
        l += MatchToken.Spaces(index - initialIndex)
      }
      else {
        l += MatchToken.Symbol(this[index])
        ++index
      }
    }
    return l
  }

  /**
   * Reads index as a position in this + Virtual + another without building that combined list.
   */
  private fun List<MatchToken>.getToken(another: List<MatchToken>, index: Int): MatchToken {
    return when {
      index < this.size -> this[index]
      index == this.size -> MatchToken.Virtual
      else -> another[index - this.size - 1]
    }
  }
}
