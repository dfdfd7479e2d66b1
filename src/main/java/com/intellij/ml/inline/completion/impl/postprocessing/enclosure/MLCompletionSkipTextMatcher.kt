package com.intellij.ml.inline.completion.impl.postprocessing.enclosure

import com.intellij.ml.inline.completion.impl.MLCompletionProposalsDetails
import com.intellij.ml.inline.completion.impl.RawMLCompletionProposal
import com.intellij.ml.inline.completion.impl.kit.MLCompletionLanguageKit

/**
 * Finds the symbols of a proposal's first line that are already in the editor after the caret (closing brackets and
 * quotes), so they are shown over the existing text instead of being inserted twice.
 */
internal class MLCompletionSkipTextMatcher(kit: MLCompletionLanguageKit, private val context: MLCompletionProposalsContext) {
  private val definition = kit.enclosures.definition

  fun performMatching(proposal: RawMLCompletionProposal): RawMLCompletionProposal {
    // Only the rest of the caret's line is compared; matching also stops at the suggestion's first
    // newline.
    val lineAfter = context.afterOffset.text.substringBefore('\n')
    val suggestion = proposal.suggestion
    val matched = mutableSetOf<Int>()
    var next = 0
    for (i in suggestion.indices) {
      val c = suggestion[i]
      if (c == '\n') break
      // Editor spaces are skipped unless the suggestion char is itself a space. For suggestion ")"
      // against "  )", the ')' at editor index 2 is matched.
      while (next < lineAfter.length && lineAfter[next] == ' ' && c != ' ') next++
      if (next >= lineAfter.length) break
      // Only closing brackets and quotes match. An equal letter does not match and ends the scan
      // through the branch below.
      if (c == lineAfter[next] && (definition.isCloseBracket(c) || definition.isStringMarker(c))) {
        matched += i
        next++
      }
      else if (!lineAfter[next].isWhitespace() && !definition.isCloseBracket(lineAfter[next]) && !definition.isStringMarker(lineAfter[next])) {
        break
      }
    }
    if (matched.isEmpty()) return proposal
    // Writes into the given proposal's details and returns that same proposal; with no match the
    // details are untouched.
    return proposal.also { it.details[MLCompletionProposalsDetails.MATCHED_SYMBOLS_INDICES] = matched }
  }
}
