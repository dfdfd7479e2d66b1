/*
 * A menu action for one table offered by a data-input values contributor. Its label is the table
 * name with mnemonics escaped, and its secondary text is the schema name. Performing it copies the
 * table's object path, name and data source id into the shared JupyterDataInputTableInfo.
 */
package com.intellij.jupyter.core.jupyter.data.input

import com.intellij.notebooks.jupyter.core.icons.JupyterCoreIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.util.text.StringUtil

internal class InputCellTableAction(
  val tableInfo: JupyterDataInputValuesContributorExtensionPoint.TableInfo,
  val jupyterTableInfo: JupyterDataInputTableInfo,
) : DumbAwareAction(StringUtil.escapeMnemonics(tableInfo.tableName), null, JupyterCoreIcons.ImportDataCell) {

  override fun actionPerformed(e: AnActionEvent) {
    // All three values are passed in one call, so the table info gets them together.
    jupyterTableInfo.setTableInfo(tableInfo.tableObjectPath, tableInfo.tableName, tableInfo.dataSourceUniqueId)
  }

  override fun update(e: AnActionEvent) {
    e.presentation.putClientProperty(ActionUtil.SECONDARY_TEXT, tableInfo.schemaName)
  }

  override fun getActionUpdateThread() = ActionUpdateThread.BGT
}
