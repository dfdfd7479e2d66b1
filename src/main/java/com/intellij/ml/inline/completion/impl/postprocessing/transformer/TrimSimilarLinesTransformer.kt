package com.intellij.ml.inline.completion.impl.postprocessing.transformer

import com.intellij.ml.inline.completion.impl.RawMLCompletionProposal
import com.intellij.util.text.EditDistance

/**
 * In this transformer we need to cut cases like this one:
 * Suggestion
 * :a[k2]) {
 * a[k1] > a[k2]) {
 * a[k2]) {
 * a[k2]) {
 * Here we can see plenty of a[k2]) but all of them looks like some reference like a[k1] has gone.
 * So for N last nonempty lines we check each to be a similar as some other.
 */
class TrimSimilarLinesTransformer : DiagnosableProposalTransformer("Trim similar lines") {
  override val order: Int
    get() = 200

  companion object {
    private const val USE_LINES: Int = 5
    private const val THRESHOLD: Double = 0.3
  }

  override fun transformRaw(proposal: RawMLCompletionProposal): RawMLCompletionProposal {
    return proposal.diagnoseMapping<RawMLCompletionProposal> {
      // Only letters and digits are compared, so brackets and spacing never make lines differ;
      // lines left empty are dropped.
      val lines = proposal.suggestion.lines().map { line -> line.filter { it.isLetterOrDigit() } }.filter { it.isNotBlank() }
      val connected = IntArray(lines.size)
      for (i in (lines.size - USE_LINES).coerceAtLeast(0) until lines.size)
        for (j in (i + 1) until lines.size) {
          // Two lines are similar when their edit distance is at most 30% of their mean length,
          // e.g. lengths 6 and 4 give limit 1; short lines get limit 0 and must match exactly.
          val limit = (((lines[i].length + lines[j].length) / 2.0) * THRESHOLD).toInt()
          if (EditDistance.optimalAlignment(lines[i], lines[j], true, limit + 1) <= limit) {
            ++connected[j]
            // Line i already resembles an earlier line and now a later one too, so three similar
            // lines trigger the cut back to the first line.
            if (connected[i] >= 1) {
              return@diagnoseMapping proposal.withSuggestion(blankLinesAndFirstNonBlank(proposal.suggestion))
            }
          }
        }
      proposal
    }
  }

  /**
   * Keeps leading blank lines and the first non-blank line, dropping everything after it.
   */
  private fun blankLinesAndFirstNonBlank(text: String): String = buildString {
    text.lineSequence().forEachIndexed { index, line ->
      if (index != 0) {
        append('\n')
      }
      append(line)
      if (line.isNotBlank()) {
        return@buildString
      }
    }
  }
}
