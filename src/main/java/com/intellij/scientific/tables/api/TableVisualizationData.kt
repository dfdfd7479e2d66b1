package com.intellij.scientific.tables.api

/** The visualizations of a table's columns, computed after the table. */
interface TableVisualizationData : AdditionalTableDataDeferredToCompute
