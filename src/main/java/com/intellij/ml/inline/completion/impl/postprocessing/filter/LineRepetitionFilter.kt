package com.intellij.ml.inline.completion.impl.postprocessing.filter

import com.intellij.ml.inline.completion.impl.RawMLCompletionProposal
import kotlin.math.min

/**
 * Filters suggestions with repetitions within a line.
 */
object LineRepetitionFilter : ProposalFilter.Adapter("repetition in line") {
  private const val REPETITION = 3
  private const val MIN_REPETITION_RATIO = 0.75

  override fun checkRaw(proposal: RawMLCompletionProposal): Boolean {
    return proposal.suggestion.lines()
      .map { it.trim() }
      .none { line -> findRepetition(line) || findRepetition(line.reversed()) }
  }

  private fun findRepetition(line: String): Boolean {
    val z = zFunction(line)
    return findRepetition(z)
  }

  // For example line "abcabcabc" will be a match.
  private fun findRepetition(arr: IntArray): Boolean {
    for (i in arr.indices) {
      val z = arr[i]
      // The repeated block must cover at least 75% of the line; for length 9 that is 6.75.
      if (i + z < arr.size * MIN_REPETITION_RATIO) continue // not enough
      // Requires at least three periods: for "abcabcabc" at i=3, z=6 and 3+6 >= 9.
      if (i + z < REPETITION * i) continue // not enough repetition
      return true
    }
    return false
  }

  // Z-function: z[i] is the length of the longest common prefix of the line and its suffix at i (computed up to half the line).
  private fun zFunction(line: String): IntArray {
    val z = IntArray(line.length)
    var l = 0
    var r = 0
    // Indices above half the line are left zero, since a three-fold repeat needs a period of at
    // most a third.
    for (i in 1..line.length / 2) {
      if (i <= r) {
        z[i] = min(r - i + 1, z[i - l])
      }
      while (i + z[i] < line.length && line[z[i]] == line[i + z[i]]) {
        z[i]++
      }
      if (i + z[i] - 1 > r) {
        l = i
        r = i + z[i] - 1
      }
    }
    return z
  }
}
