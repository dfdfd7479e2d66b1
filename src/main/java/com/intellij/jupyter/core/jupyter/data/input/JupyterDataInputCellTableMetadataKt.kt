@file:JvmName("JupyterDataInputCellTableMetadataKt")

package com.intellij.jupyter.core.jupyter.data.input

import com.fasterxml.jackson.databind.JsonNode
import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell

/**
 * Backed by the cell metadata key "import_data_from_table"; reading goes through Jackson and
 * yields null when the key is absent.
 */
var JupyterCell.dataInputTableMetadata: JupyterDataInputCellTableMetadata?
  get() = jackson.treeToValue(getMetadata("import_data_from_table"), JupyterDataInputCellTableMetadata::class.java)
  set(value) {
    // Assigning null deletes the key entirely rather than storing a JSON null.
    if (value == null) {
      removeMetadata("import_data_from_table")
    }
    else {
      val jsonTree = jackson.valueToTree<JsonNode>(value)
      setMetadata("import_data_from_table", jsonTree)
    }
  }

// file metadata could be null but always not null table metadata
val JupyterCell.importTableMetadataOrDefault: JupyterDataInputCellTableMetadata
  get() = dataInputTableMetadata ?: JupyterDataInputCellTableMetadata.default

/**
 * True only when table metadata exists and reports itself as filled in.
 */
val JupyterCell.hasTableMetadata: Boolean
  get() = dataInputTableMetadata?.hasTableMetadata() == true

fun JupyterCell.setTableInfo(dataSourceUniqueId: String, tableObjectPath: String, tableName: String) {
  // reuse an old variable name value if possible
  val varName = dataInputMetadata?.variableName ?: dataInputTableMetadata?.variableName
  // reset a file metadata to enforce a table metadata
  dataInputMetadata = null
  // File metadata was cleared just above, so afterwards the cell carries only table metadata,
  // keeping the previous variable name if one existed.
  dataInputTableMetadata = JupyterDataInputCellTableMetadata(dataSourceUniqueId, tableObjectPath, tableName, varName)
}
