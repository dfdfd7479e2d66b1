/*
 * Holds a relevance model's score and decision; the score is null for the shared UNAVAILABLE and
 * DISABLED responses, which carry no prediction.
 */
package com.intellij.ml.inline.completion.impl.relevance

data class RelevanceModelResponse(val score: Double?, val decision: Decision) {
  enum class Decision {
    SKIP,
    PASS,
    RANDOM_PASS,
    UNAVAILABLE,
    DISABLED
  }

  companion object {
    val UNAVAILABLE: RelevanceModelResponse = RelevanceModelResponse(null, Decision.UNAVAILABLE)
    val DISABLED: RelevanceModelResponse = RelevanceModelResponse(null, Decision.DISABLED)
  }
}
