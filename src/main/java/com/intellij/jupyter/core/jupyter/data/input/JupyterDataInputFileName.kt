/*
 * Exposes a cell's data-input file name as an editable property. It reads the name from the cell
 * metadata, writes it through setFileInfo, defaults to an empty string and accepts any name.
 */
package com.intellij.jupyter.core.jupyter.data.input

import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsSafe

internal class JupyterDataInputFileName(private val cell: JupyterCell) : JupyterDataInputCellProperty {
  override fun set(value: String) {
    cell.setFileInfo(value)
  }

  @NlsSafe
  override fun get(): String? {
    return cell.dataInputMetadata?.fileName
  }

  override fun default(): String = ""

  override fun isValid(name: String, project: Project?): Boolean = true
}
