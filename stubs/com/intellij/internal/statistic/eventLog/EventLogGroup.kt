// Stand-in for the IDE's statistics event log group: a named, versioned set of events.
package com.intellij.internal.statistic.eventLog

import com.intellij.internal.statistic.eventLog.events.EventField
import com.intellij.internal.statistic.eventLog.events.VarargEventId

class EventLogGroup(val id: String, val version: Int, val recorder: String = "FUS", val description: String? = null) {
  fun registerEvent(eventId: String): EventId = EventId(eventId)
  fun <T> registerEvent(eventId: String, field: EventField<T>): EventId1<T> = EventId1(eventId, field)
  /**
   * The two fields are not kept in this stub, unlike the IDE's event, which holds them.
   */
  fun <T1, T2> registerEvent(eventId: String, field1: EventField<T1>, field2: EventField<T2>): EventId2<T1, T2> = EventId2(eventId)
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

/** Events of no, one or two fields: logged values are dropped, as no event log is sent here. */
class EventId(val eventId: String) {
  fun log() {}
  fun log(project: com.intellij.openapi.project.Project?) {}
}

class EventId1<T>(val eventId: String, private val field: EventField<T>? = null) {
  fun log(value: T) {}
  fun metric(value: T): com.intellij.internal.statistic.beans.MetricEvent = com.intellij.internal.statistic.beans.MetricEvent(eventId, listOfNotNull(field?.with(value)))
  fun log(project: com.intellij.openapi.project.Project?, value: T) {}
}

class EventId2<T1, T2>(val eventId: String) {
  fun log(value1: T1, value2: T2) {}
  fun log(project: com.intellij.openapi.project.Project?, value1: T1, value2: T2) {}
}
