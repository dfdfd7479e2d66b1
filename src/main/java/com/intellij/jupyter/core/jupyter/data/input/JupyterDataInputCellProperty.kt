package com.intellij.jupyter.core.jupyter.data.input

import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.lang.Language
import com.intellij.openapi.project.Project

/** A value of a data-input cell that its toolbar shows and edits. */
interface JupyterDataInputCellProperty {
  fun set(value: String)
  fun get(): String?
  fun default(): String
  fun isValid(name: String, project: Project?): Boolean
}

/** The name of the dataframe a data-input cell loads into, kept with the file or table it loads. */
internal class JupyterDataInputVariableName(private val cell: JupyterCell, private val language: Language) : JupyterDataInputCellProperty {
  override fun set(value: String) {
    val table = cell.dataInputTableMetadata
    // Table metadata takes precedence. Without it, the name goes into the file metadata, which
    // starts from the default if the cell has none.
    if (table != null) cell.dataInputTableMetadata = table.copy(variableName = value)
    else cell.dataInputMetadata = cell.importFileMetadataOrDefault.copy(variableName = value)
  }

  /**
   * Same precedence as set(): table first, then file.
   */
  override fun get(): String? = cell.dataInputTableMetadata?.variableName ?: cell.dataInputMetadata?.variableName

  override fun default(): String = nameGenerator(cell)

  override fun isValid(name: String, project: Project?): Boolean = JupyterDataInputUtil.isValidIdentifier(name, project, language)

  companion object {
    /** "df" followed by the file's name where the cell has a file. */
    val nameGenerator: (JupyterCell) -> String = { cell ->
      cell.dataInputMetadata?.fileName?.substringAfterLast('/')?.substringBeforeLast('.')
        ?.replace(Regex("[^A-Za-z0-9_]"), "_")?.let { "df_$it" } ?: "df"
    }
  }
}
