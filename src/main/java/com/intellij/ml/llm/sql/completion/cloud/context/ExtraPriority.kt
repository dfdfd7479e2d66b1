package com.intellij.ml.llm.sql.completion.cloud.context

/**
 * Constants listed in increasing order of priority.
 */
internal enum class ExtraPriority {
  NO_EXTRA_PRIORITY,
  DEPRIORITIZED,
  AT_COMPLETION_POINT
}
