package com.intellij.scientific.tables

import com.intellij.database.datagrid.GridColumn
import com.intellij.database.datagrid.GridModel
import com.intellij.database.datagrid.GridRow
import com.intellij.database.datagrid.ModelIndexSet
import com.intellij.scientific.tables.api.FilterComparisonType
import com.intellij.scientific.tables.api.FilterExpression

/** The filters of a table's rows: the ones applied to what its loader reads, and what they may compare. */
class DSFilteringModel(private val retriever: DSTableDataRetrieverFromDataSourceImpl, private val model: GridModel<GridRow, GridColumn>) {
  /** The columns of the table's values; the index columns before them are not filtered. */
  val columns: List<GridColumn> get() = model.columns.drop(retriever.indexColumnWidth)
  val comparisonTypes: List<FilterComparisonType> get() = retriever.provider.supportedFilterComparisonTypes

  /** Null when no filter is applied. */
  val appliedFilters: FilterExpression? get() = retriever.filters

  /**
   * Index columns are dropped from the selection: with an index width of 2, indices 1, 2 and 3
   * become 2 and 3.
   */
  fun getColumns(indexSet: ModelIndexSet<GridColumn>): List<GridColumn> =
    model.getColumns(ModelIndexSet(indexSet.indices.filter { it >= retriever.indexColumnWidth }))

  fun setFilters(filters: FilterExpression?) {
    // The new filters take effect on the next load; rows already in the grid are not reloaded
    // here.
    retriever.filters = filters
  }

  fun clearFilters() {
    retriever.filters = null
  }
}
