package com.intellij.scientific.tables

import com.intellij.scientific.tables.api.DSDataFrameInfo
import com.intellij.scientific.tables.api.DSTableCommandExecutor
import com.intellij.scientific.tables.api.DSTableDataProvider
import com.intellij.scientific.tables.api.DSTableDataRetrieverFromDataSource
import com.intellij.scientific.tables.api.DSTableDataType
import com.intellij.scientific.tables.api.DSTableOutputData
import com.intellij.scientific.tables.api.FilterExpression
import javax.swing.RowSorter

/**
 * Reads a table through its provider: from the live variable when the table is dynamic and the
 * kernel can run commands, else from the output's text.
 */
class DSTableDataRetrieverFromDataSourceImpl(
  val tableCommandExecutor: DSTableCommandExecutor,
  val provider: DSTableDataProvider,
  val outputData: DSTableOutputData,
  isDynamic: Boolean,
) : DSTableDataRetrieverFromDataSource {
  override val isDynamicTable: Boolean
  override val dataFrameInfo: DSDataFrameInfo

  /** The filters applied to the rows loaded; null when none. */
  var filters: FilterExpression? = null
  var sortKeys: List<RowSorter.SortKey> = emptyList()

  init {
    val varName = outputData.varName
    var info: DSDataFrameInfo? = null
    // The live variable is read only with a variable name and a kernel that can run commands;
    // otherwise the text is parsed.
    if (isDynamic && varName != null && tableCommandExecutor.isExecutionAvailable) {
      try {
        info = provider.loadDynamicTableDataFrameInfo(tableCommandExecutor, varName, outputData.data.staticTableText)
      }
      catch (e: DSTableDataException) {
        // A failed dynamic read falls back to the text only when the provider supports it;
        // otherwise the exception reaches the caller.
        if (!provider.isFallbackToStaticTableSupported) throw e
      }
    }
    // Reports what was read, not what was asked: false after a fallback to the text.
    isDynamicTable = info != null
    dataFrameInfo = info ?: provider.parseStaticTableToFrameInfo(outputData.data.staticTableText)
  }

  /**
   * The kind given by the description wins over the output's kind.
   */
  override val tableType: DSTableDataType get() = dataFrameInfo.tableType ?: outputData.dataType
  override val nRows: Int get() = dataFrameInfo.rows
  override val nColumns: Int get() = dataFrameInfo.columnNames.size
  override val indexColumnWidth: Int get() = dataFrameInfo.indexColumnWidth

  /** The expression of the table as shown: the variable with the filters and the sorting applied. */
  fun shownTableExpression(varName: String): String {
    var expression = varName
    // Filtering comes before sorting, so the sort works on the filtered rows.
    filters?.let { expression = provider.getFilteringCommand(expression, it, nColumns) }
    if (sortKeys.isNotEmpty()) expression = provider.getSortingCommand(expression, sortKeys, dataFrameInfo.columnNames, indexColumnWidth)
    return expression
  }

  /** Rows [start, end) of the table as shown. */
  @Throws(DSTableDataException::class)
  fun loadData(dataId: DataId, start: Int, end: Int): DSTableRawData {
    val varName = outputData.varName
    if (isDynamicTable && varName != null) {
      return provider.loadDynamicTableData(tableCommandExecutor, dataId, shownTableExpression(varName), null, start, end)
    }
    val all = provider.parseStaticTableToTableData(dataId, outputData.data.staticTableText)
    // Filters and sorting apply only to dynamic tables; the text is parsed anew on each load.
    // Bounds are clamped: for 25 rows, start 20 and end 30 give rows 20 to 24.
    return DSTableRawData(dataId, all.columnNames, all.rows.subList(start.coerceIn(0, all.rows.size), end.coerceIn(0, all.rows.size)))
  }
}
