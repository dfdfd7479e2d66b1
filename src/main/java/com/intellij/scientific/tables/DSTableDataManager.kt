package com.intellij.scientific.tables

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.scientific.tables.api.DSTableCommandExecutor
import com.intellij.scientific.tables.api.DSTableDataProvider
import com.intellij.scientific.tables.api.DSTableOutputData
import com.intellij.scientific.tables.panel.DSTablePanel
import com.intellij.scientific.tables.panel.DSTablePanelInfo
import java.awt.BorderLayout
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/** The tables of a project's outputs, each under its [DataId], read through the provider of its kind. */
@Service(Service.Level.PROJECT)
class DSTableDataManager(private val project: Project) {
  /**
   * A concurrent map, so lookups need no lock against tables being added or removed.
   */
  private val tables = ConcurrentHashMap<DataId, DSTableDataRetrieverFromDataSourceImpl>()
  /**
   * Ids start at 1 and are never reused while this service lives.
   */
  private val nextId = AtomicInteger()

  /**
   * Registers a table; it is removed again when [panelInfo] is disposed. A [DSTablePanelInfo] gets the table's view in its
   * main panel.
   * @throws DSTableDataException when no provider reads tables of its kind
   */
  fun addNewTableData(project: Project, commandExecutor: DSTableCommandExecutor, outputData: DSTableOutputData,
                      panelInfo: Disposable, isDynamicTable: Boolean): DataId {
    // The first provider of the output's kind is taken; any other of the same kind is ignored.
    val provider = EP_NAME.extensionList.firstOrNull { it.type == outputData.dataType }
                   ?: throw DSTableDataException("No table provider for ${outputData.dataType}")
    val retriever = DSTableDataRetrieverFromDataSourceImpl(commandExecutor, provider, outputData, isDynamicTable)
    val id = DataId(nextId.incrementAndGet())
    tables[id] = retriever
    // Registered before the panel is built, so disposing panelInfo removes the table even if its
    // panel was never shown.
    Disposer.register(panelInfo) { removeData(id) }
    if (panelInfo is DSTablePanelInfo) {
      // The panel is built later on the UI thread; the id is returned before the panel exists.
      ApplicationManager.getApplication().invokeLater {
        panelInfo.mainPanel.add(DSTablePanel(project, retriever, id, panelInfo), BorderLayout.CENTER)
        // The main panel must be laid out again to show the added table.
        panelInfo.mainPanel.revalidate()
      }
    }
    return id
  }

  fun getRetriever(dataId: DataId): DSTableDataRetrieverFromDataSourceImpl? = tables[dataId]

  /** For example "3 rows × 2 columns"; null for a table that is not registered. */
  fun getDimensionText(dataId: DataId): String? {
    val retriever = tables[dataId] ?: return null
    val rows = retriever.nRows
    val columns = retriever.nColumns
    // For example 1 row and 3 columns give "1 row × 3 columns".
    return "$rows ${if (rows == 1) "row" else "rows"} × $columns ${if (columns == 1) "column" else "columns"}"
  }

  fun removeData(dataId: DataId) {
    // Removing an id that is not registered changes nothing.
    tables.remove(dataId)
  }

  companion object {
    /** The providers of the table kinds, registered under com.intellij.scientific.tables.dataProvider. */
    val EP_NAME: ExtensionPointName<DSTableDataProvider> = ExtensionPointName("com.intellij.scientific.tables.dataProvider")

    fun getInstance(project: Project): DSTableDataManager = project.service()
  }
}
