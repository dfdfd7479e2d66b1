// Stand-in for the IDE's inline completion session logs: phases, the fields a plug-in adds to them, and the finish types of a shown suggestion.
package com.intellij.codeInsight.inline.completion.logs

import com.intellij.internal.statistic.eventLog.events.EventField
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

/** The fields a plug-in logs in one phase of a session. */
abstract class PhasedLogs(val phase: InlineCompletionLogsContainer.Phase) {
  val fields: MutableList<EventField<*>> = mutableListOf()

  protected fun <T> registerBasic(field: EventField<T>): EventField<T> = field.also { fields += it }
  protected fun <T> register(field: EventField<T>): EventField<T> = field.also { fields += it }
}

interface InlineCompletionSessionLogsEP {
  fun getLogGroups(): List<PhasedLogs>

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<InlineCompletionSessionLogsEP> = ExtensionPointName("com.intellij.inline.completion.session.logs")
  }
}

object InlineCompletionLogs {
  /** The stand-in sends no session logs; the request is only noted. */
  @JvmStatic
  fun onModelRequestSent(project: Project, requestId: Long, client: Class<*>) {}
}

object InlineCompletionUsageTracker {
  object ShownEvents {
    enum class FinishType { SELECTED, TYPED, ESCAPE_PRESSED, KEY_PRESSED, INVALIDATED, MOUSE_PRESSED, CARET_CHANGED, DOCUMENT_CHANGED, EMPTY, ERROR, OTHER }
  }
}
