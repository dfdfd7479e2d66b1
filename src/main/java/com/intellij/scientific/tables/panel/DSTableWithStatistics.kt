/*
 * Extends the data-science table so that, after each data load, it may attach a statistics header
 * above the grid's table view and choose its panel mode. fetchData drops any old header on
 * updates, delegates loading to the parent, then starts a coroutine that waits for the load
 * callback. If the loaded table passes the size, type and index checks, the header is built on the
 * EDT. The mode comes from the previous header on updates, otherwise from application settings,
 * and settings-change events reapply it.
 */
package com.intellij.scientific.tables.panel

import com.intellij.database.datagrid.DataGrid
import com.intellij.database.run.ui.table.TableResultView
import com.intellij.database.run.ui.table.statisticsPanel.StatisticsPanelMode
import com.intellij.database.run.ui.table.statisticsPanel.StatisticsTableHeader
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.util.ActionCallback
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.await
import com.intellij.scientific.tables.DSGridLoader
import com.intellij.scientific.tables.DSTableDataRetrieverFromDataSourceImpl
import com.intellij.scientific.tables.api.DSTableCommandExecutor
import com.intellij.scientific.tables.api.DSTableDataRetrieverFromDataSource
import com.intellij.scientific.tables.api.DSTableDataType
import com.intellij.scientific.tables.api.StatisticsTableHeaderProvider
import com.intellij.scientific.tables.settings.DSTablesSettingsChangeListener
import com.intellij.scientific.tables.settings.DSTablesSettingsState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class DSTableWithStatistics(
    grid: DataGrid,
    loader: DSGridLoader,
) : DSTableImpl(grid, loader) {

    /**
     * The grid's result view must be a TableResultView, or construction throws ClassCastException.
     */
    private val underlyingTable = grid.resultView as TableResultView
    var statisticsHeader: StatisticsTableHeader? = null
    /**
     * The coroutine scope is cancelled when the parent's disposable is disposed, which stops any
     * pending header work.
     */
    val scope: CoroutineScope = MainScope().also {
        Disposer.register(disposable) { it.cancel() }
    }

    /**
     * The old header is removed before the parent fetch, while the new one is added only after the
     * returned callback completes.
     */
    override fun fetchData(tableDataRetriever: DSTableDataRetrieverFromDataSource, isUpdate: Boolean): ActionCallback {
        if (isUpdate) {
            removeOldStatisticsHeader()
        }
        val callback = super.fetchData(tableDataRetriever, isUpdate)
        addStatisticsHeaderIfApplicable(tableDataRetriever, callback, isUpdate)
        return callback
    }

    private fun removeOldStatisticsHeader() {
        // This clears only the table view's header; this class's own statisticsHeader field keeps
        // the old instance so its mode can be reused.
        underlyingTable.statisticsHeader?.disposeOldTable(underlyingTable, null)
        underlyingTable.statisticsHeader = null
    }

    private fun addStatisticsHeaderIfApplicable(
        tableDataRetriever: DSTableDataRetrieverFromDataSource,
        callback: ActionCallback,
        isUpdate: Boolean,
    ) {
        val tableType = tableDataRetriever.tableType
        val dataDescription = tableDataRetriever.dataFrameInfo.dataStatistics
        initDSTablesSettingsListener()
        scope.launch {
            // Wait until the data is loaded before deciding whether to show the statistics header
            callback.await()
            // A header is added only if loading succeeded and every limit holds; for example, 201
            // columns or a multi-index table means no header.
            if (callback.error == null
                && tableDataRetriever.isDynamicTable
                && tableDataRetriever.nColumns <= PY_STAT_HEADER_COLUMNS_LIMIT
                && tableDataRetriever.nRows <= PY_STAT_HEADER_ROWS_LIMIT
                && dataDescription != null
                && !tableDataRetriever.isTableWithMultiIndex()
                && tableType in DSTableDataType.isDescribeSupported
            ) {
                // Header creation touches Swing components, so it switches to the EDT with any
                // modality, letting it run even while a modal dialog is open.
                withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
                    addStatisticsHeaderAndSetMode(tableDataRetriever, isUpdate)
                }
            }
        }
    }

    private fun addStatisticsHeaderAndSetMode(
        tableDataRetriever: DSTableDataRetrieverFromDataSource,
        isUpdate: Boolean = false,
    ) {
        // On an update, this reads the mode of the header from the previous load, which survives
        // because removeOldStatisticsHeader leaves this field set.
        val previousMode = statisticsHeader?.statisticsPanelMode
        statisticsHeader = StatisticsTableHeaderProvider.createStatisticsTableHeader(underlyingTable, tableDataRetriever)
        underlyingTable.statisticsHeader = statisticsHeader
        if (isUpdate && previousMode != null) {
            underlyingTable.statisticsPanelMode = previousMode
        } else {
            setStatisticsPanelModeFromSettings()
        }
    }

    /**
     * A new subscription is made on every fetch, and its connection is disposed together with the
     * underlying table.
     */
    private fun initDSTablesSettingsListener() {
        ApplicationManager.getApplication()
            .messageBus
            .connect(underlyingTable)
            .subscribe(
                DSTablesSettingsChangeListener.DS_TABLES_SETTINGS_TOPIC,
                DSTablesSettingsChangeListener {
                    setStatisticsPanelModeFromSettings()
                }
            )
    }

    private fun setStatisticsPanelModeFromSettings() {
        val settings = DSTablesSettingsState.instance
        val statisticsPanelsDefaultModeFromSettings = settings.statisticsPanelsDefaultMode

        // If no retriever is set, both counts become 0, and isSmallTable then returns false
        // because 0 rows is below the minimum of 50.
        val columnsNumber = tableDataRetrieverFromDataSource?.nColumns ?: 0
        val rowsNumber = tableDataRetrieverFromDataSource?.nRows ?: 0

        // Example: 10 columns, 1,000 rows, default mode OFF and the small-table option enabled
        // give COMPACT; with 700,000 rows, OFF is kept.
        if (isSmallTable(columnsNumber, rowsNumber)
            && statisticsPanelsDefaultModeFromSettings == StatisticsPanelMode.OFF
            && settings.showCompactStatisticsPanelsForSmallTables
        ) {
            underlyingTable.statisticsPanelMode = StatisticsPanelMode.COMPACT
        } else {
            underlyingTable.statisticsPanelMode = statisticsPanelsDefaultModeFromSettings
        }
    }

    /**
     * Columns must be strictly under 200, and rows must be from 50 up to 599,999 inclusive.
     */
    private fun isSmallTable(columnsNumber: Int, rowsNumber: Int): Boolean =
        columnsNumber < PY_STAT_HEADER_COLUMNS_LIMIT
                && rowsNumber >= PY_STAT_HEADER_SMALL_TABLES_ROWS_MIN_LIMIT
                && rowsNumber < PY_STAT_HEADER_SMALL_TABLES_ROWS_MAX_LIMIT

    private fun DSTableDataRetrieverFromDataSource.isTableWithMultiIndex(): Boolean {
        // An index column width above 1 is treated as a multi-level index, which excludes the
        // statistics header.
        return this.indexColumnWidth > 1
    }

    /**
     * Returns null when the retriever is absent or is not the concrete implementation that exposes
     * a command executor.
     */
    fun getDSTableCommandExecutor(): DSTableCommandExecutor? =
        (tableDataRetrieverFromDataSource as? DSTableDataRetrieverFromDataSourceImpl)?.tableCommandExecutor

    companion object {
        private const val PY_STAT_HEADER_COLUMNS_LIMIT: Int = 200
        private const val PY_STAT_HEADER_ROWS_LIMIT: Int = 80_000_000
        private const val PY_STAT_HEADER_SMALL_TABLES_ROWS_MIN_LIMIT: Int = 50
        private const val PY_STAT_HEADER_SMALL_TABLES_ROWS_MAX_LIMIT: Int = 600_000

    }
}
