/*
 * Records plugin sync usage events: the sync notification being shown, a sync starting with its
 * two counts, and a sync completing.
 */
package com.intellij.platform.plugins.frontend.split.fus

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector

internal object PluginSyncUsageCollector : CounterUsagesCollector() {
  private val GROUP = EventLogGroup("plugins.sync", 1)

  private val notificationShown = GROUP.registerEvent("sync.available.notification.shown")
  /**
   * client_count and backend_count take the two arguments of logPluginSyncStarted, in that order.
   */
  private val syncStarted = GROUP.registerEvent("sync.started", EventFields.Int("client_count"), EventFields.Int("backend_count"))
  private val syncCompleted = GROUP.registerEvent("sync.completed")

  override fun getGroup(): EventLogGroup = GROUP

  fun logPluginSyncAvailableNotificationShown() = notificationShown.log()
  /**
   * Values must be passed in the order the fields were registered.
   */
  fun logPluginSyncStarted(clientCount: Int, backendCount: Int) = syncStarted.log(clientCount, backendCount)
  fun logPluginSyncCompleted() = syncCompleted.log()
}
