package com.intellij.ml.inline.completion.impl

import com.intellij.util.text.EditDistance

/**
 * 1.0 for equal lines, otherwise their edit-distance similarity (0..1) scaled by [penalty].
 */
fun calculateSimilarity(line: String, other: String, penalty: Double): Double {
  if (line == other) return 1.0
  val maxLength = maxOf(line.length, other.length)
  if (maxLength == 0) return 1.0
  val distance = EditDistance.levenshtein(line, other, true)
  return (1.0 - distance.toDouble() / maxLength) * penalty
}
