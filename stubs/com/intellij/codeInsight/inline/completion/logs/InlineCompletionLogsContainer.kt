// Stand-in for the IDE's inline completion logs container: the features logged for the editor's current session.
package com.intellij.codeInsight.inline.completion.logs

import com.intellij.internal.statistic.eventLog.events.EventPair
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key
import java.util.concurrent.CopyOnWriteArrayList

class InlineCompletionLogsContainer {
  enum class Phase { INLINE_API_STARTING, COMPLETION_MODEL_EXECUTION, INLINE_API_FINISHING }

  private val logs = CopyOnWriteArrayList<EventPair<*>>()

  fun add(value: EventPair<*>) { logs += value }

  fun addAll(values: List<EventPair<*>>) { logs += values }

  /**
   * Returns the logs at once; the IDE's container first waits for logs still being computed.
   */
  suspend fun awaitAndGetCurrentLogs(): List<EventPair<*>> = logs.toList()

  companion object {
    private val KEY = Key.create<InlineCompletionLogsContainer>("inline.completion.logs.container")

    @JvmStatic
    fun get(editor: Editor): InlineCompletionLogsContainer? = editor.getUserData(KEY)

    @JvmStatic
    fun create(editor: Editor): InlineCompletionLogsContainer = InlineCompletionLogsContainer().also { editor.putUserData(KEY, it) }
  }
}
