package com.intellij.ml.inline.completion.features.correctness

/**
 * How bad a correctness error in a suggestion is: a critical error rejects the suggestion, an
 * acceptable one (e.g. one that auto-import fixes on accept) lets it through.
 */
enum class Severity {
  /**
   * A critical error rejects the suggestion whatever else is found.
   */
  CRITICAL,
  ACCEPTABLE,
}
