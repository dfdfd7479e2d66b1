// Stand-in for the IDE's statistics collectors: counters, state reports and extra fields for others' events.
package com.intellij.internal.statistic.service.fus.collectors

import com.intellij.internal.statistic.beans.MetricEvent
import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventField

abstract class CounterUsagesCollector {
  abstract fun getGroup(): EventLogGroup
}

abstract class ApplicationUsagesCollector {
  abstract fun getGroup(): EventLogGroup
  open suspend fun getMetricsAsync(): Set<MetricEvent> = emptySet()
  open fun getMetrics(): Set<MetricEvent> = emptySet()
}

interface FeatureUsageCollectorExtension {
  fun getGroupId(): String
  fun getEventId(): String
  fun getExtensionFields(): List<EventField<*>>
}
