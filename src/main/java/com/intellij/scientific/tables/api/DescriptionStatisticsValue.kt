package com.intellij.scientific.tables.api

import com.intellij.database.run.ui.table.statisticsPanel.types.StatisticsValueUnit

/** Data class to hold extra column statistics, that should be shown in description cell.
 * @param statisticsName name of computed statistics
 * @param statisticsValue value of computed statistics
 */
data class DescriptionStatisticsValue(val statisticsName: String, val statisticsValue: String) : StatisticsValueUnit {
  /**
   * Exposes statisticsName under the StatisticsValueUnit name, so description cells read it like
   * any other statistic.
   */
  override val name: String
    get() = statisticsName
  override val value: String
    get() = statisticsValue
}
