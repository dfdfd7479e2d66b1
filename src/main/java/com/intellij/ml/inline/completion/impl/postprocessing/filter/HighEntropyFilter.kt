/*
 * Rejects raw proposals that, joined to the line being typed, contain a token of one charset,
 * bounded by quotes or the text's ends, whose Shannon entropy exceeds a limit. Base64 and Hex
 * supply the charset and limit, and Hex lowers numeric tokens' scores.
 */
package com.intellij.ml.inline.completion.impl.postprocessing.filter

import com.intellij.ml.inline.completion.impl.RawMLCompletionProposal
import kotlin.math.ln
import kotlin.text.toIntOrNull

/**
 * Filters completions that potentially contain a secret.
 */
sealed class HighEntropyFilter(
  private val lastLine: String,  // last code line being typed
  description: String,
  private val charset: String,
  private val limit: Double
) : ProposalFilter.Adapter(description) {
  class Base64(lastLine: String) : HighEntropyFilter(
    lastLine,
    "Base64 High Entropy String",
    ('a'..'z').plus('A'..'Z').plus('0'..'9').joinToString("") + "+/\\-_=",
    4.5
  )

  class Hex(lastLine: String) : HighEntropyFilter(
    lastLine,
    "Hex High Entropy String",
    "0123456789abcdefABCDEF",
    3.0
  ) {
    override fun calculateShannonEntropy(str: String): Double {
      val entropy = super.calculateShannonEntropy(str)
      // Digit-only tokens that parse as Int lose 1.2 / log2(length) bits, e.g. "1234" loses 0.6;
      // digit strings too long for Int get no penalty.
      val penalty = if (str.length >= 2 && str.toIntOrNull() != null) {
        val n = str.length.toDouble()
        1.2 / ln(n) * ln(2.0)
      } else {
        0.0
      }
      return entropy - penalty
    }
  }

  override fun checkRaw(proposal: RawMLCompletionProposal): Boolean {
    // Prepending lastLine lets a quoted token opened earlier on the line be scored whole.
    return !secretRegexp.findAll(lastLine + proposal.suggestion)
      .mapNotNull { it.groups["secret"]?.value }
      .map { calculateShannonEntropy(it) }
      .any { it > limit }
  }

  private val secretRegexp = """(^|['"])(?<secret>[$charset]+)($|['"])""".toRegex()

  open fun calculateShannonEntropy(str: String): Double {
    fun log(x: Double) = ln(x) / ln(2.0)
    if (str.isEmpty()) {
      return 0.0
    }
    var entropy = 0.0
    // Entropy is in bits and cannot exceed log2 of the distinct character count, so "aabb" scores
    // 1.0 and beating 4.5 needs at least 23 distinct characters.
    for (x in charset) {
      val count = str.count { it == x }
      val p = count.toDouble() / str.length
      if (p > 0) {
        entropy += -p * log(p)
      }
    }
    return entropy
  }
}
