// Stand-in for the Database plug-in's statistics value of a table column.
package com.intellij.database.run.ui.table.statisticsPanel.types

interface StatisticsValueUnit {
  val name: String
  val value: String
}
