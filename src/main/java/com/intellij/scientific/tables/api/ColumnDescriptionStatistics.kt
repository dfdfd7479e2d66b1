/*
 * Wraps a list of DescriptionStatisticsValue entries in a data class, giving value-based equality.
 */
package com.intellij.scientific.tables.api

data class ColumnDescriptionStatistics(val columnStatistics : List<DescriptionStatisticsValue>)
