package com.intellij.scientific.tables

import com.intellij.database.datagrid.GridColumn
import com.intellij.database.datagrid.GridModel
import com.intellij.database.datagrid.GridRequestSource
import com.intellij.database.datagrid.GridRow

/** Loads the pages of a registered table into its grid's model, with the table's filters and sorting applied. */
class DSGridLoader(private val retriever: DSTableDataRetrieverFromDataSourceImpl, private val dataId: DataId,
                   private val model: GridModel<GridRow, GridColumn>, private val pageSize: Int = DEFAULT_PAGE_SIZE) {
  /** The first page; the rows the model held before are replaced. */
  @Throws(DSTableDataException::class)
  fun loadFirstPage(source: GridRequestSource) {
    // Rows from 0 up to pageSize, end excluded: with the default size of 10, rows 0 to 9.
    val data = retriever.loadData(dataId, 0, pageSize)
    model.setRows(data.columnNames, data.rows)
  }

  private companion object {
    const val DEFAULT_PAGE_SIZE = 10
  }
}
