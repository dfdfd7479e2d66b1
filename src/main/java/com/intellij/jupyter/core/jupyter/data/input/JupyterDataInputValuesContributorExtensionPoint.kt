/*
 * Declares an internal extension point through which contributors supply a project's files and its
 * database tables as data-input candidates. Each table is described by a TableInfo record with its
 * data source id, connection, object path, table name and schema.
 */
package com.intellij.jupyter.core.jupyter.data.input

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsSafe
import com.intellij.openapi.vfs.VirtualFile
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
interface JupyterDataInputValuesContributorExtensionPoint {
  data class TableInfo(
    val dataSourceUniqueId: String,
    val connectionName: String,
    val tableObjectPath: String,
    val tableName: @NlsSafe String,
    val schemaName: String
  )

  companion object {
    /**
     * Lookup handle registered under the interface's fully qualified name.
     */
    internal val EP_NAME: ExtensionPointName<JupyterDataInputValuesContributorExtensionPoint> = ExtensionPointName.create(
      "com.intellij.jupyter.core.jupyter.data.input.JupyterDataInputValuesContributorExtensionPoint")
  }

  fun getFiles(project: Project): List<VirtualFile>

  fun getTables(project: Project): List<TableInfo>
}
