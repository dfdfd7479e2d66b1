/*
 * Publishes session payloads to listeners as SessionMessage events tagged with the request id and
 * the editor's inline completion logs container.
 */
package com.intellij.ml.inline.completion.impl.diagnostic

import com.intellij.codeInsight.inline.completion.InlineCompletionRequest
import com.intellij.codeInsight.inline.completion.logs.InlineCompletionLogsContainer

import org.jetbrains.annotations.ApiStatus

class MLCompletionSessionEventsReporter @ApiStatus.Internal constructor(
  val requestId: Long,
  private val logsContainer: InlineCompletionLogsContainer?,
) {
  /**
   * The payload is passed as a lambda so it is only built when some listener is registered.
   */
  fun fire(sessionMessage: () -> SessionMessagePayload) {
    if (!dispatcher.hasListeners()) return
    dispatcher.multicaster.onEvent(SessionMessage(requestId, logsContainer, sessionMessage()))
  }

  companion object {
    /**
     * The logs container is looked up from the request's editor and may be null.
     */
    fun create(inlineRequest: InlineCompletionRequest): MLCompletionSessionEventsReporter {
      return MLCompletionSessionEventsReporter(
        inlineRequest.requestId,
        InlineCompletionLogsContainer.get(inlineRequest.editor)
      )
    }
  }
}
