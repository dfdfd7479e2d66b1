/*
 * Converts data-input cells between their saved form as plain code cells and their editor form.
 * After loading, a code cell becomes a data-input cell if it has table metadata and starts with
 * the SQL prefix, or if its source equals what its metadata would generate. Before saving, the
 * notebook copy reverses this by restoring the prefix or regenerating the code.
 */
package com.intellij.jupyter.core.jupyter.data.input

import com.intellij.jupyter.core.editor.handlers.DataInputCodeGenerationContext
import com.intellij.jupyter.core.editor.handlers.TableDataFileDropHandler
import com.intellij.jupyter.core.editor.handlers.TableDataFileDropHandlerContext
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebookConverter
import org.jetbrains.annotations.ApiStatus
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

@ApiStatus.Internal
class JupyterDataInputNotebookConverter : JupyterNotebookConverter {
  override fun convertAfterLoading(notebook: JupyterNotebook) {
    for (cell in notebook.computeCells()) {
      if (cell.cellType != JupyterCellType.CODE) {
        continue
      }

      if (cell.hasTableMetadata && cell.source.startsWith(SQL_SOURCE_PREFIX)) {
        cell.cellType = JupyterCellType.DATA_INPUT
        // Drops the first line, for example "%%sql\nSELECT 1" becomes "SELECT 1".
        cell.source = cell.source.split("\n").drop(1).joinToString(separator = "\n")
        continue
      }

      val metadata = cell.dataInputMetadata ?: continue

      val expectedSource = metadata.generateSourceByMetadata(notebook, DataInputCodeGenerationContext.AFTER_LOADING)

      val shouldConvert = if (expectedSource == null) {
        // No code can be generated from the metadata => we expect the source to be empty
        cell.source == ""
      }
      else {
        expectedSource == cell.source
      }

      if (shouldConvert) {
        cell.cellType = JupyterCellType.DATA_INPUT
        // The source is cleared here and regenerated from the metadata on save.
        cell.source = ""
      }
      else {
        // The code was edited so it no longer matches the metadata, which is removed so the cell
        // stays plain code.
        cell.dataInputMetadata = null
      }
    }
  }

  override fun convertBeforeSave(notebookCopy: JupyterNotebook) {
    for (cell in notebookCopy.computeCells()) {
      if (cell.cellType != JupyterCellType.DATA_INPUT) {
        continue
      }

      cell.cellType = JupyterCellType.CODE
      if (cell.hasTableMetadata) {
        cell.source = "$SQL_SOURCE_PREFIX\n${cell.source}"
      }
      else {
        // Missing metadata is replaced by the default and written to the cell, so the saved copy
        // always carries it.
        val metadata = cell.dataInputMetadata ?: JupyterDataInputCellMetadata.default.also { cell.dataInputMetadata = it }
        cell.source = metadata.generateSourceByMetadata(notebookCopy, DataInputCodeGenerationContext.BEFORE_SAVE).orEmpty()
      }
    }
  }

  private fun JupyterDataInputCellMetadata.generateSourceByMetadata(
    notebook: JupyterNotebook,
    generationContext: DataInputCodeGenerationContext,
  ): String? {
    // Returns null when the variable name or file name is missing or no handler fits the
    // extension. The extension is taken after the last dot, so "a.tar.gz" gives "gz" and "data"
    // gives "".
    val variableName = variableName ?: return null
    val fileName = fileName ?: return null
    val extension = fileName.substringAfterLast('.', missingDelimiterValue = "")
    val dropHandler = TableDataFileDropHandler.findApplicable(notebook, extension) ?: return null
    return dropHandler.generateCellCode(TableDataFileDropHandlerContext(fileName, extension, null, generationContext, 0, variableName))
  }

  companion object {
    const val SQL_SOURCE_PREFIX = "%%sql"
  }
}
