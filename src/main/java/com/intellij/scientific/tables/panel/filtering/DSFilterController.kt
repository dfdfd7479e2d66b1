/*
 * Connects the filter popup view to the filtering model held by the grid's data hookup. The
 * constructor builds the view from the model's columns and comparison types and registers the
 * popup's button handlers. Apply copies the view's filters into the model, and delete clears both
 * the view and the model. Each then reloads the table from its first page and closes the popup.
 * The controller also stores itself on the grid under a key, and it passes newly added table
 * columns on to the view.
 */
package com.intellij.scientific.tables.panel.filtering

import com.intellij.database.datagrid.DataGrid
import com.intellij.database.datagrid.GridColumn
import com.intellij.database.datagrid.GridModel
import com.intellij.database.datagrid.GridRequestSource
import com.intellij.database.datagrid.GridRow
import com.intellij.database.datagrid.ModelIndexSet
import com.intellij.database.run.ui.DataAccessType
import com.intellij.database.run.ui.DataGridRequestPlace
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.util.Key
import com.intellij.scientific.tables.DSDataHookUp
import com.intellij.scientific.tables.DSFilteringModel
import kotlin.jvm.JvmField

class DSFilterController(private val grid: DataGrid) {
  private val dataHookup: DSDataHookUp
  private val filteringModel: DSFilteringModel
  private val filteringView: DSFilterView

  init {
    // The grid's hookup must be a DSDataHookUp; any other hookup makes this cast throw, so the
    // controller cannot be built.
    dataHookup = grid.dataHookup as DSDataHookUp
    filteringModel = dataHookup.dsFilteringModel
    filteringView = DSFilterView(grid, filteringModel.columns, filteringModel.comparisonTypes)
    filteringView.addOnApplyAction { applyAction() }
    filteringView.addOnDeleteAction { deleteAction() }
    filteringView.addOnCancelAction { filteringView.closePopUp() }
    filteringView.addOnAddFilterAction { filteringView.addNewFilter() }

    // Other code can get this controller back from the grid through DS_TABLES_FILTER_CONTROLLER
    // instead of holding a reference to it.
    grid.putUserData(DS_TABLES_FILTER_CONTROLLER, this)
    // The listener only acts on column additions, turning the added indices into model columns for
    // the view; removals, row changes and cell updates do nothing here.
    grid.getDataModel(DataAccessType.DATA_WITH_MUTATIONS).addListener(object : GridModel.Listener<GridRow, GridColumn> {
      override fun columnsAdded(columnsIndexSet: ModelIndexSet<GridColumn>?) {
        columnsIndexSet?.let { filteringView.columnsAddedToTable(filteringModel.getColumns(columnsIndexSet)) }
      }

      override fun columnsRemoved(columns: ModelIndexSet<GridColumn>?) {}

      override fun rowsAdded(rows: ModelIndexSet<GridRow>?) {}

      override fun rowsRemoved(rows: ModelIndexSet<GridRow>?) {}
      override fun cellsUpdated(rows: ModelIndexSet<GridRow>?,
                                columns: ModelIndexSet<GridColumn>?,
                                place: GridRequestSource.RequestPlace?) {}

    }, grid)
  }

  private fun applyAction() {
    val filters = filteringView.getFilters()
    // The model is updated before updateTable runs, so the reload it starts already uses the new
    // filters.
    filteringModel.setFilters(filters)
    updateTable()
    filteringView.closePopUp()
  }

  private fun deleteAction() {
    // The view and the model are cleared together, so a popup opened later does not show filters
    // that are no longer applied.
    filteringView.clearFilters()
    filteringModel.clearFilters()
    updateTable()
    filteringView.closePopUp()
  }

  fun isFiltersApplied(): Boolean {
    // A null appliedFilters means no filter is active; any non-null value, even one read back from
    // the view, counts as applied.
    return filteringModel.appliedFilters != null
  }

  fun createFiltersPopup(): JBPopup? {
    // Returns null while a popup is already open, so callers must expect null and must not show a
    // second popup.
    if (filteringView.isPopupOpened()) return null
    return filteringView.createPopUp(filteringModel.appliedFilters)
  }

  private fun updateTable() {
    // Restarts loading at the first page, because filtering changes which rows exist and any
    // earlier paging position no longer applies.
    dataHookup.loader.loadFirstPage(GridRequestSource(DataGridRequestPlace(grid)))
  }

  companion object {
    @JvmField
    val DS_TABLES_FILTER_CONTROLLER: Key<DSFilterController> = Key("DS_TABLES_FILTER_CONTROLLER")
  }
}
