package com.intellij.scientific.tables.api

import com.intellij.scientific.tables.ColumnTreeNode

// order of columns in the lists corresponds to each other
data class DSDataFrameInfo(val rows: Int, val indexColumnWidth: Int,
                           val columnNames: List<String>, val columnTypes: List<String>,
                           var dim: String? = null, var tableType: DSTableDataType? = null,
                           var documentationUrl: String? = null,
                           val hierarchyRoot: ColumnTreeNode? = null,
                           val dataStatistics: TableStatisticsData? = null,
                           val dataVisualization: TableVisualizationData? = null)
