package com.intellij.scientific.tables.panel

import com.intellij.database.datagrid.DataGrid
import com.intellij.database.datagrid.GridRequestSource
import com.intellij.database.run.ui.DataGridRequestPlace
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.ActionCallback
import com.intellij.openapi.util.Disposer
import com.intellij.scientific.tables.DSGridLoader
import com.intellij.scientific.tables.DSTableDataException
import com.intellij.scientific.tables.api.DSTableDataRetrieverFromDataSource

/** A table shown in a grid: what it reads its rows from. */
interface DSTable {
  val tableDataRetrieverFromDataSource: DSTableDataRetrieverFromDataSource?
}

/** The table of the component that actions are called on. */
val DS_TABLE_DATA_KEY: DataKey<DSTable> = DataKey.create("DS_TABLE_DATA_KEY")

/** A table in [grid] whose pages [loader] reads; it lives as long as the grid. */
open class DSTableImpl(val grid: DataGrid, val loader: DSGridLoader) : DSTable {
  // Registered under the grid, so it is disposed together with the grid.
  val disposable: Disposable = Disposer.newDisposable().also { Disposer.register(grid, it) }

  final override var tableDataRetrieverFromDataSource: DSTableDataRetrieverFromDataSource? = null
    private set

  /** Loads the first page from [tableDataRetriever] in the background; the callback is rejected when it cannot be read. */
  open fun fetchData(tableDataRetriever: DSTableDataRetrieverFromDataSource, isUpdate: Boolean): ActionCallback {
    // Set before loading starts, so actions see the new retriever while rows are still loading.
    tableDataRetrieverFromDataSource = tableDataRetriever
    val callback = ActionCallback()
    // Reading may run kernel commands, so it happens off the UI thread.
    ApplicationManager.getApplication().executeOnPooledThread {
      try {
        loader.loadFirstPage(GridRequestSource(DataGridRequestPlace(grid)))
        callback.setDone()
      }
      catch (e: DSTableDataException) {
        // Only a DSTableDataException rejects the callback; any other exception leaves it neither
        // done nor rejected.
        callback.reject(e.message)
      }
    }
    return callback
  }
}
