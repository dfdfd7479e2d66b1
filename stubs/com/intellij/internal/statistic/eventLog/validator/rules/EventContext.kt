// Stand-in for the IDE's statistics validation context: the event's id and its other fields.
package com.intellij.internal.statistic.eventLog.validator.rules

class EventContext(val eventId: String, val eventData: Map<String, Any>) {
  companion object {
    @JvmStatic fun create(eventId: String, eventData: Map<String, Any>): EventContext = EventContext(eventId, eventData)
  }
}
