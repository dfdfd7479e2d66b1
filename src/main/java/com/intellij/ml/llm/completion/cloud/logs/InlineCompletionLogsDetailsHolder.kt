/*
 * Holds mutable per-request state for cloud completion logging: flags, offsets, the request event
 * and the accumulated suggestion text.
 */
package com.intellij.ml.llm.completion.cloud.logs

import com.intellij.codeInsight.inline.completion.InlineCompletionEventType

/**
 * Memory holder for InlineCompletionLogs model.
 * For internal usage in cloud completion logs collection.
 * */
internal class InlineCompletionLogsDetailsHolder {
  var wasInserted: Boolean = false
  var wasLogged: Boolean = false
  var wasShown: Boolean = false
  var insertedText: String? = null
  var contextEndOffset: Int? = null
  var contextStartOffset: Int? = null
  var event: InlineCompletionEventType.Request? = null
  /**
   * Only this field is volatile, so only its writes carry cross-thread visibility.
   */
  @Volatile var contextMessage: LogContextMessage? = null
  var isValid: Boolean = false
  var requestId: Long? = null
  val suggestionElements: StringBuilder = StringBuilder()
}
