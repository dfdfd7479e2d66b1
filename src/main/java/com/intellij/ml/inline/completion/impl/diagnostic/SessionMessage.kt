/*
 * Event that wraps one session payload with its request id and an optional inline completion logs
 * container.
 */
package com.intellij.ml.inline.completion.impl.diagnostic

import com.intellij.codeInsight.inline.completion.logs.InlineCompletionLogsContainer
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
data class SessionMessage(
  val requestId: Long,
  val logsContainer: InlineCompletionLogsContainer?,
  val payload: SessionMessagePayload,
) : MLCompletionEvent
