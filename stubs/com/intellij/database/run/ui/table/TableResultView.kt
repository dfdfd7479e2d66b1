// Stand-in for the Database plug-in's table view of a grid, with its statistics header.
package com.intellij.database.run.ui.table

import com.intellij.database.datagrid.ResultView
import com.intellij.database.run.ui.table.statisticsPanel.StatisticsPanelMode
import com.intellij.database.run.ui.table.statisticsPanel.StatisticsTableHeader
import javax.swing.JLabel
import javax.swing.JTable

class TableResultView : JTable(), ResultView {
  var statisticsHeader: StatisticsTableHeader? = null
    set(value) {
      field = value
      tableHeader?.repaint()
    }
  var statisticsPanelMode: StatisticsPanelMode = StatisticsPanelMode.OFF
    set(value) {
      field = value
      statisticsHeader?.statisticsPanelMode = value
      tableHeader?.repaint()
    }

  init {
    // A column's header shows its statistics under its name (the columns of values, after the index columns): the first
    // two in the compact mode, all in the detailed one.
    tableHeader.defaultRenderer = javax.swing.table.TableCellRenderer { _, value, _, _, _, column ->
      val statistics = statisticsHeader?.columnStatistics?.takeIf { statisticsPanelMode != StatisticsPanelMode.OFF }
      val values = statistics?.getOrNull(column - (columnCount - statistics.size))
        ?.let { if (statisticsPanelMode == StatisticsPanelMode.COMPACT) it.take(2) else it }
      JLabel(if (values == null) "$value" else "<html><b>$value</b><br>${values.joinToString("<br>") { "${it.name}: ${it.value}" }}</html>")
    }
  }

  override fun dispose() {}
}
