// Stand-in for the Database plug-in's statistics header of a table: per column, its statistics in a panel of a mode.
package com.intellij.database.run.ui.table.statisticsPanel

import com.intellij.database.run.ui.table.TableResultView
import com.intellij.database.run.ui.table.statisticsPanel.types.StatisticsValueUnit

enum class StatisticsPanelMode { OFF, COMPACT, DETAILED }

class StatisticsTableHeader(val table: TableResultView, val columnStatistics: List<List<StatisticsValueUnit>>) {
  var statisticsPanelMode: StatisticsPanelMode = StatisticsPanelMode.OFF

  fun disposeOldTable(oldTable: TableResultView, newTable: TableResultView?) {}
}
