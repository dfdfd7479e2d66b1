package com.intellij.jupyter.core.editor.handlers

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import java.io.File

/** Why the load code of a data-input cell is made: it is compared when a notebook loads, written when it saves, or run. */
enum class DataInputCodeGenerationContext { AFTER_LOADING, BEFORE_SAVE, FOR_CONVERSION, FOR_EXECUTION }

/**
 * A table data file to load into a dataframe: its path as the code names it (relative to the notebook where it can be), its
 * extension, the dataframe's name, and, when the file is at hand, the file itself.
 */
class TableDataFileDropHandlerContext(
  val filePath: String,
  val extension: String,
  val project: Project?,
  val generationContext: DataInputCodeGenerationContext,
  val index: Int,
  val variableName: String?,
  val file: File? = null,
) {
  constructor(notebookFile: BackedNotebookVirtualFile, extension: String, project: Project, file: File,
              generationContext: DataInputCodeGenerationContext, index: Int, variableName: String?)
    : this(createFilePath(file, notebookFile.file, project), extension, project, generationContext, index, variableName, file)
}

/** Makes a valid, unused dataframe name from a base name. */
fun interface DataframeNameSuggester {
  fun createDataframeName(project: Project, baseName: String): String
}

/** Writes the code that loads a table data file of the extensions it takes (registered under com.intellij.jupyter.tableDataFileDropHandler). */
interface TableDataFileDropHandler {
  val nameSuggester: DataframeNameSuggester

  fun isApplicable(notebook: JupyterNotebook, extension: String): Boolean

  fun generateCellCode(context: TableDataFileDropHandlerContext): String

  companion object {
    val EP_NAME = ExtensionPointName<TableDataFileDropHandler>("com.intellij.jupyter.tableDataFileDropHandler")

    /**
     * The extension is lowercased before asking, so "CSV" matches too. The first registered
     * handler that accepts it wins.
     */
    fun findApplicable(notebook: JupyterNotebook, extension: String): TableDataFileDropHandler? =
      EP_NAME.extensionList.firstOrNull { it.isApplicable(notebook, extension.lowercase()) }
  }
}

/**
 * Loads CSV and TSV files with pandas in Python notebooks. When the file is at hand its separator is guessed; the code that is
 * saved and compared on load names the separator of the extension only, so that it is the same on every machine.
 */
class PandasCsvTableDataFileDropHandler : TableDataFileDropHandler {
  /**
   * Every character outside A-Z, a-z, 0-9 and _ becomes "_", and a leading digit gets a "_"
   * prefix. For example, "2021-sales" becomes "_2021_sales". The project is not used.
   */
  override val nameSuggester = DataframeNameSuggester { _, baseName ->
    baseName.replace(Regex("[^A-Za-z0-9_]"), "_").let { if (it.firstOrNull()?.isDigit() == true) "_$it" else it }
  }

  override fun isApplicable(notebook: JupyterNotebook, extension: String): Boolean =
    extension in setOf("csv", "tsv") && notebook.language.isKindOf("Python")

  override fun generateCellCode(context: TableDataFileDropHandlerContext): String {
    // With no name given, index 0 gives "df" and index 2 gives "df_2".
    val name = context.variableName ?: if (context.index == 0) "df" else "df_${context.index}"
    // Saved and compared code must not depend on the file's contents, or the same notebook would
    // differ between machines.
    val savedOrCompared = context.generationContext == DataInputCodeGenerationContext.AFTER_LOADING ||
                          context.generationContext == DataInputCodeGenerationContext.BEFORE_SAVE
    // Only conversion and execution read the file to guess. Otherwise the extension decides: a tab
    // for "tsv", a comma for anything else.
    val separator = context.file?.takeIf { !savedOrCompared }?.let { guessCsvSeparator(it) } ?: if (context.extension == "tsv") '\t' else ','
    // Comma is the default separator of pandas' read_csv, so it is left out.
    val separatorArgument = if (separator == ',') "" else ", sep=${quote(separator.toString())}"
    // The last line names the dataframe, so the cell shows it as its output.
    return "import pandas as pd\n$name = pd.read_csv(${quote(context.filePath)}$separatorArgument)\n$name"
  }

  /**
   * Backslashes are escaped first, so the ones added for quotes and tabs are not doubled again.
   * For example, a"b becomes "a\"b".
   */
  private fun quote(text: String): String = "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\t", "\\t") + "\""
}
