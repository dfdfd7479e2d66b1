/*
 * Declares what each table format must support. Static tables are parsed from text output. Dynamic
 * tables are loaded through a DSTableCommandExecutor and reshaped by the sort and filter command
 * strings built here. Frame info and raw row data come from separate calls.
 */
package com.intellij.scientific.tables.api

import com.intellij.scientific.tables.DSTableDataException
import com.intellij.scientific.tables.DSTableRateExceededException
import com.intellij.scientific.tables.DSTableRawData
import com.intellij.scientific.tables.DataId

import javax.swing.RowSorter

interface DSTableDataProvider {
    val type: DSTableDataType
    fun parseStaticTableToFrameInfo(text: String): DSDataFrameInfo

    fun parseStaticTableToTableData(id: DataId, table: String): DSTableRawData

    fun loadDynamicTableDataFrameInfo(commandExecutor: DSTableCommandExecutor,
                                      tableVariable: String,
                                      textTableOutput: String): DSDataFrameInfo

    @Throws(DSTableDataException::class, DSTableRateExceededException::class)
    fun loadDynamicTableData(commandExecutor: DSTableCommandExecutor, dataId: DataId,
                             tableVariable: String, format: String?, start: Int, end: Int): DSTableRawData

    fun getSortingCommand(tableVariable: String, sortKeys: List<RowSorter.SortKey>, columns: List<String>,
                          indexColumnWidth: Int): String

    fun getFilteringCommand(tableVariable: String, filters: FilterExpression?,
                            tableColumnsNumber: Int): String

    val isFallbackToStaticTableSupported: Boolean
    /**
     * By default this keeps every FilterComparisonType in declaration order except IS_NAN and
     * IS_NOT_NAN. The list is rebuilt on each read, and a provider can override it.
     */
    val supportedFilterComparisonTypes: List<FilterComparisonType>
        get() = FilterComparisonType.entries.toList()
            .filter {
                it != FilterComparisonType.IS_NAN
                        && it != FilterComparisonType.IS_NOT_NAN
            }
}
