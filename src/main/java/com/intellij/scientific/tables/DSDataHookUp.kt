package com.intellij.scientific.tables

import com.intellij.database.datagrid.GridColumn
import com.intellij.database.datagrid.GridDataHookUp
import com.intellij.database.datagrid.GridModel
import com.intellij.database.datagrid.GridRow

/** Joins a registered table to its grid: the loader of its pages and the model of its filters. */
class DSDataHookUp(retriever: DSTableDataRetrieverFromDataSourceImpl, dataId: DataId, model: GridModel<GridRow, GridColumn>) :
  GridDataHookUp<GridRow, GridColumn> {
  /**
   * Loader and filtering model share one retriever, so filters set through the model apply to the
   * next page the loader reads.
   */
  val loader: DSGridLoader = DSGridLoader(retriever, dataId, model)
  val dsFilteringModel: DSFilteringModel = DSFilteringModel(retriever, model)
}
