package com.intellij.ml.llm.completion.cloud.logs

/**
 * The context of the last cloud request, as the detailed statistics log it.
 */
internal data class LogContextMessage(
  val prefix: String,
  val suffix: String,
  val filepath: String,
  val items: List<LogsContextItem>,
)
