// Stand-in for the Database plug-in's data grid: the grid component, its row model, its data hookup and its helper.
package com.intellij.database.datagrid

import com.intellij.database.run.ui.DataAccessType
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolder
import javax.swing.Icon

/** A grid that shows the rows its data hookup loads into its model. */
interface DataGrid : Disposable, UserDataHolder {
  val project: Project
  val dataHookup: GridDataHookUp<GridRow, GridColumn>
  val resultView: ResultView
  fun getDataModel(type: DataAccessType): GridModel<GridRow, GridColumn>
}

/** The view a grid shows its rows in. */
interface ResultView : Disposable

/** What feeds a grid with rows. */
interface GridDataHookUp<Row, Column>

interface GridRow

/** Indexes of rows or columns of a model. */
class ModelIndexSet<T>(val indices: List<Int>)

/** The rows and columns of a grid, with listeners told of their changes. */
class GridModel<Row, Column> {
  private val listeners = java.util.concurrent.CopyOnWriteArrayList<Listener<Row, Column>>()
  var columns: List<Column> = emptyList()
    private set
  var rows: List<List<Any?>> = emptyList()
    private set

  fun getColumns(indexSet: ModelIndexSet<Column>): List<Column> = indexSet.indices.map { columns[it] }

  fun addListener(listener: Listener<Row, Column>, parent: Disposable) {
    listeners += listener
    com.intellij.openapi.util.Disposer.register(parent) { listeners -= listener }
  }

  /** Replaces the rows; columns are added when there are more than before. */
  @Suppress("UNCHECKED_CAST")
  fun setRows(columnNames: List<String>, newRows: List<List<Any?>>) {
    val added = columnNames.indices.drop(columns.size)
    if (added.isNotEmpty()) {
      columns = columns + added.map { index -> SimpleColumn(columnNames[index], index) as Column }
      listeners.forEach { it.columnsAdded(ModelIndexSet(added)) }
    }
    rows = newRows
    listeners.forEach { it.rowsAdded(ModelIndexSet(newRows.indices.toList())) }
  }

  private class SimpleColumn(override val name: String, override val columnNumber: Int) : GridColumn

  interface Listener<Row, Column> {
    fun columnsAdded(columnsIndexSet: ModelIndexSet<Column>?)
    fun columnsRemoved(columns: ModelIndexSet<Column>?)
    fun rowsAdded(rows: ModelIndexSet<Row>?)
    fun rowsRemoved(rows: ModelIndexSet<Row>?)
    fun cellsUpdated(rows: ModelIndexSet<Row>?, columns: ModelIndexSet<Column>?, place: GridRequestSource.RequestPlace?)
  }
}

/** Who asked the grid for data. */
class GridRequestSource(val place: RequestPlace) {
  interface RequestPlace
}

/** Icons and rules of a grid's columns. */
interface GridHelper {
  fun getColumnIcon(grid: DataGrid, column: GridColumn, forDisplay: Boolean): Icon?

  companion object {
    val KEY = com.intellij.openapi.util.Key<GridHelper>("GRID_HELPER")

    fun get(grid: DataGrid): GridHelper = grid.getUserData(KEY) ?: object : GridHelper {
      override fun getColumnIcon(grid: DataGrid, column: GridColumn, forDisplay: Boolean): Icon? = null
    }
  }
}
