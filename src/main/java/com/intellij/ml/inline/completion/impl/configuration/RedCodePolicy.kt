package com.intellij.ml.inline.completion.impl.configuration

/**
 * Which correctness errors a proposal may contain and still be shown.
 */
enum class RedCodePolicy {
  ALLOW_EVERYTHING,
  /**
   * Critical errors after the first line are still allowed.
   */
  PROHIBIT_CRITICAL_ERRORS_IN_FIRST_LINE,
  PROHIBIT_CRITICAL_ERRORS,
}
