package com.intellij.ml.llm.sql.completion.cloud.context

/**
 * Constants listed in increasing order of precedence: a later one replaces an earlier one when an element's data is
 * patched or merged, so the patcher's DEPRIORITIZED overrides NO_EXTRA_PRIORITY. How soon an element is processed is
 * decided by the queue, not by this order.
 */
internal enum class ExtraPriority {
  NO_EXTRA_PRIORITY,
  DEPRIORITIZED,
  AT_COMPLETION_POINT
}
