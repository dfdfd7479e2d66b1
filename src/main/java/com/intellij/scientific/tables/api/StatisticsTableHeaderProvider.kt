package com.intellij.scientific.tables.api

import com.intellij.database.run.ui.table.TableResultView
import com.intellij.database.run.ui.table.statisticsPanel.StatisticsTableHeader

/** Builds the statistics header of a table from the describe() statistics of its columns. */
object StatisticsTableHeaderProvider {
  fun createStatisticsTableHeader(table: TableResultView, tableDataRetriever: DSTableDataRetrieverFromDataSource): StatisticsTableHeader {
    // A table without statistics gets an empty list; otherwise one entry per column described.
    val statistics = tableDataRetriever.dataFrameInfo.dataStatistics?.tableStatisticsData.orEmpty()
    return StatisticsTableHeader(table, statistics.map { it.columnStatistics })
  }
}
