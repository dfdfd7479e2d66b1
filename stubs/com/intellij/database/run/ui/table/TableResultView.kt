// Stand-in for the Database plug-in's table view of a grid, with its statistics header.
package com.intellij.database.run.ui.table

import com.intellij.database.datagrid.ResultView
import com.intellij.database.run.ui.table.statisticsPanel.StatisticsPanelMode
import com.intellij.database.run.ui.table.statisticsPanel.StatisticsTableHeader
import javax.swing.JTable

class TableResultView : JTable(), ResultView {
  var statisticsHeader: StatisticsTableHeader? = null
  var statisticsPanelMode: StatisticsPanelMode = StatisticsPanelMode.OFF
    set(value) {
      field = value
      statisticsHeader?.statisticsPanelMode = value
    }

  override fun dispose() {}
}
