/*
 * Deferred table data exposing per-column description statistics, possibly null.
 */
package com.intellij.scientific.tables.api

interface TableStatisticsData : AdditionalTableDataDeferredToCompute {
  val tableStatisticsData: List<ColumnDescriptionStatistics>?
}
