/*
 * Groups raw completion proposals whose suggestions match once every character other than letters,
 * digits and the symbols in valuableCharacters is removed, so proposals that differ only in
 * whitespace or other punctuation fall together. Each group is keyed by its highest-scored member,
 * and groups appear in the order their first proposal arrived.
 */
package com.intellij.ml.inline.completion.impl.postprocessing.grouper

import com.intellij.ml.inline.completion.impl.RawMLCompletionProposal
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
object SameTextGrouper : RawProposalsGrouper {
  private val valuableCharacters = arrayOf('+', '*', '%', '=', '&', '|', '@', '$', '?', '_', '$')

  override fun groupSimilar(
    proposals: List<RawMLCompletionProposal>,
  ): Map<RawMLCompletionProposal, List<RawMLCompletionProposal>> {
    // groupBy keeps the first-seen order of keys, which the LinkedHashMap below preserves in the
    // result.
    val grouped = proposals.groupBy { it.suggestion.filterValuable() }
    val result = LinkedHashMap<RawMLCompletionProposal, List<RawMLCompletionProposal>>()
    for ((_, items) in grouped) {
      if (items.size == 1) {
        result[items.single()] = items
        continue
      }
      // Among proposals with the same valuable text, the highest-scored one represents the group
      val chosen = items.maxByOrNull { it.score } ?: items.single()
      result[chosen] = items
    }
    return result
  }

  /**
   * For example, "foo( a, b );" becomes "fooab".
   */
  fun String.filterValuable(): String =
    filter(::isValuableCharacter)

  private fun isValuableCharacter(c: Char): Boolean =
    c.isLetterOrDigit() || c in valuableCharacters
}
