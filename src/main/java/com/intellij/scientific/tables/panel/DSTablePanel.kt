package com.intellij.scientific.tables.panel

import com.intellij.database.datagrid.DataGridPanel
import com.intellij.database.datagrid.GridColumn
import com.intellij.database.datagrid.GridHelper
import com.intellij.database.datagrid.GridModel
import com.intellij.database.datagrid.GridRow
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.scientific.tables.DSDataHookUp
import com.intellij.scientific.tables.DSTableBundle
import com.intellij.scientific.tables.DSTableDataRetrieverFromDataSourceImpl
import com.intellij.scientific.tables.DataId
import com.intellij.scientific.tables.panel.filtering.DSFilterController
import java.awt.BorderLayout
import java.awt.FlowLayout
import javax.swing.JButton
import javax.swing.JPanel

/** Where the view of a registered table goes: its main panel. Disposing it removes the table. */
interface DSTablePanelInfo : Disposable {
  val mainPanel: JPanel
}

/**
 * The view of a registered table: a grid of the rows its loader reads, with the statistics header of a live table, and a
 * button that opens the filter popup over the grid's rows. It lives as long as [parent].
 */
class DSTablePanel(project: Project, retriever: DSTableDataRetrieverFromDataSourceImpl, dataId: DataId, parent: Disposable)
  : JPanel(BorderLayout()) {
  val grid: DataGridPanel

  init {
    val model = GridModel<GridRow, GridColumn>()
    // The hook-up fills the same model that the grid shows, so rows its loader reads appear in
    // this grid.
    val hookUp = DSDataHookUp(retriever, dataId, model)
    grid = DataGridPanel(project, hookUp, model)
    // Registering the grid under parent disposes it with parent, which is why the panel lives as
    // long as [parent].
    Disposer.register(parent, grid)
    // The helper wraps the same retriever as the hook-up, so the grid and its helper work on one
    // data source.
    grid.putUserData(GridHelper.KEY, DSGridHelper(retriever))
    val filters = DSFilterController(grid)
    val filterButton = JButton(DSTableBundle.message("ds.TableFiltering.FilterView.panel.name"))
    // createFiltersPopup may give null, and then the click shows nothing.
    filterButton.addActionListener { filters.createFiltersPopup()?.showUnderneathOf(filterButton) }
    add(JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).apply { add(filterButton) }, BorderLayout.NORTH)
    add(grid, BorderLayout.CENTER)
    // Statistics are fetched last, once the grid and its header are in the panel.
    DSTableWithStatistics(grid, hookUp.loader).fetchData(retriever, false)
  }
}
