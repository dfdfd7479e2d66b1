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

/** The grid component: its table view shows the rows of its model as the data hookup loads them. */
class DataGridPanel(override val project: Project, override val dataHookup: GridDataHookUp<GridRow, GridColumn>,
                    private val model: GridModel<GridRow, GridColumn>)
  : javax.swing.JPanel(java.awt.BorderLayout()), DataGrid, UserDataHolder by com.intellij.openapi.util.UserDataHolderBase() {
  override val resultView: com.intellij.database.run.ui.table.TableResultView = com.intellij.database.run.ui.table.TableResultView()

  init {
    add(resultView.tableHeader, java.awt.BorderLayout.NORTH)
    add(resultView, java.awt.BorderLayout.CENTER)
    model.addListener(object : GridModel.Listener<GridRow, GridColumn> {
      override fun columnsAdded(columnsIndexSet: ModelIndexSet<GridColumn>?) {}
      override fun columnsRemoved(columns: ModelIndexSet<GridColumn>?) {}
      override fun rowsAdded(rows: ModelIndexSet<GridRow>?) = javax.swing.SwingUtilities.invokeLater { showRows() }
      override fun rowsRemoved(rows: ModelIndexSet<GridRow>?) {}
      override fun cellsUpdated(rows: ModelIndexSet<GridRow>?, columns: ModelIndexSet<GridColumn>?, place: GridRequestSource.RequestPlace?) {}
    }, this)
  }

  private fun showRows() {
    val names = model.columns.map { it.name }.toTypedArray<Any?>()
    resultView.model = javax.swing.table.DefaultTableModel(model.rows.map { it.toTypedArray() }.toTypedArray(), names)
  }

  override fun getDataModel(type: DataAccessType): GridModel<GridRow, GridColumn> = model

  override fun dispose() {}
}
