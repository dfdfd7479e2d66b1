/*
 * Adds an action that turns a data-science table from a Jupyter output into an image. On
 * invocation it builds a debug value from the table in context, opens its image and logs a
 * statistics event. The action is shown only when a registry flag is on, every known column type
 * is integer, float or boolean, and the table type is in a fixed set.
 */
package com.intellij.jupyter.py.pro.actions

import com.intellij.jupyter.py.pro.statistics.ShowAsImageCollector
import com.intellij.jupyter.py.pro.utils.defineObjectType
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.util.registry.Registry
import com.intellij.scientific.tables.panel.DS_TABLE_DATA_KEY
import com.intellij.scientific.tables.panel.DSTable

class OpenDSTableAsImage : JupyterShowAsImageAction() {
  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val table = e.getData(DS_TABLE_DATA_KEY) ?: return
    // If no debug value can be built, nothing is opened or logged.
    val debugValue = createTableDebugValue(table, project) ?: return
    // The object type is used only for the statistics event.
    val pydevObjectType = defineObjectType(debugValue)
    computeAndOpenImage(debugValue, project)
    ShowAsImageCollector.logShowAsImageInvoked(pydevObjectType, "JupyterOutputButton")
  }

  override fun update(e: AnActionEvent) {
    val showViewAsImage = Registry.`is`("actions.show.as.image.visibility")
    if (!showViewAsImage) {
      e.presentation.isVisible = false
      return
    }
    // With no table in context, the presentation is left unchanged.
    val table = e.getData(DS_TABLE_DATA_KEY) ?: return
    // Null column types pass. A missing retriever, info or type list gives false and hides the
    // action. Matching is by substring, so "int64" and "float32" pass and "object" fails.
    val columnTypes = table.tableDataRetrieverFromDataSource?.dataFrameInfo?.columnTypes?.all { it == null || it.contains("int") || it.contains("float") || it.contains("bool") } ?: false
    if (!columnTypes) {
      e.presentation.isVisible = false
      return
    }
    val tableType = table.tableDataRetrieverFromDataSource?.dataFrameInfo?.tableType?.name
    // A null type name is not in the set, so the action is hidden and disabled.
    e.presentation.setEnabledAndVisible(isSupportedTableType(tableType))
  }

  companion object {
    private val SUPPORTED_TABLE_TYPES = setOf(
      "NUMPY_ARRAY",
      "EAGER_TENSOR",
      "RESOURCE_VARIABLE",
      "SPARSE_TENSOR",
      "TENSOR"
    )

    fun isSupportedTableType(tableType: String?): Boolean {
      return SUPPORTED_TABLE_TYPES.contains(tableType)
    }
  }
}
