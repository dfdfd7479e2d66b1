/*
 * Reads and writes a notebook cell's data-input table metadata through the cell itself.
 */
package com.intellij.jupyter.core.jupyter.data.input

import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.openapi.util.NlsSafe

class JupyterDataInputTableInfo(private val cell: JupyterCell) {
  fun setTableInfo(tableObjectPath: String, tableName: String, dataSourceUniqueId: String) =
    cell.setTableInfo(dataSourceUniqueId, tableObjectPath, tableName)

  @NlsSafe
  fun getTableName(): String? = cell.dataInputTableMetadata?.let { it.tableName }

  /**
   * Returns false when there is no metadata, and true only when all three fields are non-null.
   */
  fun hasData(): Boolean {
    val metadata = cell.dataInputTableMetadata ?: return false
    return metadata.tableObjectPath != null && metadata.dataSourceUniqueId != null && metadata.tableName != null
  }
}
