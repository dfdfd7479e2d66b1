package com.intellij.scientific.tables.api

/** Reads a registered table: its description, and its rows from the variable or from its text. */
interface DSTableDataRetrieverFromDataSource {
  val tableType: DSTableDataType
  val dataFrameInfo: DSDataFrameInfo
  /** True when the rows come from the live variable through commands, not from the output text. */
  val isDynamicTable: Boolean
  val nRows: Int
  val nColumns: Int
  /**
   * The number of leading index columns, which come before the value columns.
   */
  val indexColumnWidth: Int
}
