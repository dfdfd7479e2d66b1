package com.intellij.scientific.tables.panel

import com.intellij.database.datagrid.DataGrid
import com.intellij.database.datagrid.GridColumn
import com.intellij.database.datagrid.GridHelper
import com.intellij.scientific.tables.DSTableDataRetrieverFromDataSourceImpl
import com.intellij.scientific.tables.api.FilterComparisonType
import javax.swing.Icon
import javax.swing.JButton

/** The grid helper of a table: the conditions a column's type allows. */
class DSGridHelper(private val retriever: DSTableDataRetrieverFromDataSourceImpl) : GridHelper {
  /**
   * No column gets an icon.
   */
  override fun getColumnIcon(grid: DataGrid, column: GridColumn, forDisplay: Boolean): Icon? = null

  /**
   * NaN checks only for float columns (NaN is a float); the type is the column's type in the table's
   * description, null for a column it does not describe.
   */
  fun getFilterComparisonTypeBasedOnColumnType(column: GridColumn, comparisonTypes: List<FilterComparisonType>): List<FilterComparisonType>? {
    val info = retriever.dataFrameInfo
    // The column is matched by name, the first on duplicates; null when the name or its type is
    // not found.
    val type = info.columnTypes.getOrNull(info.columnNames.indexOf(column.name)) ?: return null
    // A substring check, so both "float32" and "float64" count as float.
    if ("float" in type) return comparisonTypes
    return comparisonTypes.filter { it != FilterComparisonType.IS_NAN && it != FilterComparisonType.IS_NOT_NAN }
  }
}

/** Marks the button as the default one of its popup. */
fun JButton.defaultStyle() {
  putClientProperty("JButton.buttonType", "default")
}
