// Stand-in for the IDE's statistics metric: an event with the state it reports.
package com.intellij.internal.statistic.beans

import com.intellij.internal.statistic.eventLog.events.EventPair

class MetricEvent(val eventId: String, val data: List<EventPair<*>>)
