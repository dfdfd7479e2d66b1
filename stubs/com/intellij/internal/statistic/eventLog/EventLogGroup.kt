// Stand-in for the IDE's statistics event log group: a named, versioned set of events.
package com.intellij.internal.statistic.eventLog

import com.intellij.internal.statistic.eventLog.events.EventField
import com.intellij.internal.statistic.eventLog.events.VarargEventId

class EventLogGroup(val id: String, val version: Int, val recorder: String = "FUS", val description: String? = null) {
  fun registerVarargEvent(eventId: String, vararg fields: EventField<*>): VarargEventId = VarargEventId(eventId, *fields)

  fun registerVarargEvent(eventId: String, description: String?, vararg fields: EventField<*>): VarargEventId = VarargEventId(eventId, *fields)
}

/** A recorder of statistics events, registered under com.intellij.statistic.eventLog.eventLoggerProvider. */
abstract class StatisticsEventLoggerProvider(val recorderId: String) {
  open val recorderOptionsProvider: RecorderOptionsProvider? get() = null
}

class RecorderOptionsProvider(private val options: Map<String, String>) {
  fun getIntOption(name: String): Int? = options[name]?.toIntOrNull()
}
