// Stand-in for the IDE's usage-statistics event-log configuration: the installation's bucket (0..255), from -Didea.event.log.bucket or the user's name.
package com.intellij.internal.statistic.eventLog

class EventLogConfiguration private constructor() {
  val bucket: Int
    get() = System.getProperty("idea.event.log.bucket")?.toInt()
            ?: Math.floorMod((System.getProperty("user.name") ?: "").hashCode(), 256)

  companion object {
    private val instance = EventLogConfiguration()
    @JvmStatic fun getInstance(): EventLogConfiguration = instance
  }
}
