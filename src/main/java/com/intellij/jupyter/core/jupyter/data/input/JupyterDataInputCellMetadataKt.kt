/*
 * Extension properties on JupyterCell that read and write data-input metadata as a Jackson tree
 * under JupyterDataInputCellMetadata.key. The helpers below build on that one accessor.
 */
@file:JvmName("JupyterDataInputCellMetadataKt")

package com.intellij.jupyter.core.jupyter.data.input

import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell

val JupyterCell.hasFileMetadata: Boolean
  get() {
    return dataInputMetadata?.hasFileMetadata() ?: false
  }

var JupyterCell.dataInputMetadata: JupyterDataInputCellMetadata?
  get() = jackson.treeToValue(getMetadata(JupyterDataInputCellMetadata.key), JupyterDataInputCellMetadata::class.java)
  set(value) {
    // Setting null removes the key instead of storing an empty object.
    if (value == null) removeMetadata(JupyterDataInputCellMetadata.key)
    else setMetadata(JupyterDataInputCellMetadata.key, jackson.valueToTree(value))
  }

val JupyterCell.importFileMetadataOrDefault: JupyterDataInputCellMetadata
  get() {
    return dataInputMetadata ?: JupyterDataInputCellMetadata.default
  }

/** Stores the file name, keeping the variable name from either existing metadata, and drops the table metadata. */
fun JupyterCell.setFileInfo(fileName: String) {
  // Both reads happen before either metadata entry is overwritten or cleared.
  val variableName = dataInputMetadata?.variableName ?: dataInputTableMetadata?.variableName
  dataInputMetadata = JupyterDataInputCellMetadata(fileName, variableName)
  dataInputTableMetadata = null
}
