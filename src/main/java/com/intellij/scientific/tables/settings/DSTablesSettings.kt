package com.intellij.scientific.tables.settings

import com.intellij.database.run.ui.table.statisticsPanel.StatisticsPanelMode
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.util.messages.Topic

/** How tables show their statistics panels by default. */
@Service(Service.Level.APP)
class DSTablesSettingsState {
  /**
   * OFF by default: no statistics panel unless the user picks a mode or a small table gets the
   * compact one.
   */
  var statisticsPanelsDefaultMode: StatisticsPanelMode = StatisticsPanelMode.OFF
  /** Small tables show compact statistics even when the default is off. */
  var showCompactStatisticsPanelsForSmallTables: Boolean = true

  companion object {
    /**
     * An application-level service, so every project reads and writes this one state.
     */
    val instance: DSTablesSettingsState get() = service()
  }
}

/** Told when the table settings change. */
fun interface DSTablesSettingsChangeListener {
  fun settingsChanged()

  companion object {
    // JvmField exposes the topic as a plain static field to Java callers.
    @JvmField
    val DS_TABLES_SETTINGS_TOPIC: Topic<DSTablesSettingsChangeListener> =
      Topic("DS tables settings", DSTablesSettingsChangeListener::class.java)
  }
}
