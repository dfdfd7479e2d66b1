/*
 * Covers data-input cells. A code cell whose metadata names a data file and variable, and whose
 * source is exactly the load code, loads as DATA_INPUT with empty source and saves back as a code
 * cell with that code. Once the code is edited, the cell loads as plain code. The file task
 * executor rewrites the load code with the separator found in the file. The notebook helper wraps
 * any source in one cell with fixed data.csv and df_data metadata.
 */
package com.intellij.jupyter.core.jupyter.data.input

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskExecutorResult
import com.intellij.jupyter.core.jupyter.data.input.run.JupyterDataInputFileTaskExecutor
import com.intellij.jupyter.core.jupyter.nbformat.schema.JupyterNotebookSchemaVersion
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import host.openProject
import kotlinx.coroutines.runBlocking
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType
import org.junit.jupiter.api.Test
import java.io.File
import java.io.StringWriter
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertNull

class JupyterDataInputTest {
  private fun notebook(source: String) = """
    {"cells": [{"cell_type": "code", "execution_count": null, "id": "c1", "outputs": [], "source": ${jsonString(source)},
      "metadata": {"import_data_from_file": {"file_name": "data.csv", "variable_name": "df_data"}}}],
     "metadata": {"language_info": {"name": "python"}}, "nbformat": 4, "nbformat_minor": 5}
  """.trimIndent()

  /**
   * Escapes only quotes and newlines, which is enough for the sources used here; backslashes would
   * pass through raw.
   */
  private fun jsonString(text: String) = "\"" + text.replace("\"", "\\\"").replace("\n", "\\n") + "\""

  /**
   * The code the cell must hold character for character to load as a data-input cell for data.csv
   * into df_data.
   */
  private val loadCode = "import pandas as pd\ndf_data = pd.read_csv(\"data.csv\")\ndf_data"

  @Test
  fun `a data-input cell loads without its code and saves its code and metadata back`() {
    val notebook = JupyterNotebookSchemaVersion.loadNotebook(notebook(loadCode))
    val cell = notebook.getCell(0)
    assertEquals(JupyterCellType.DATA_INPUT, cell.cellType)
    // The load code is not kept as the in-memory source.
    assertEquals("", cell.source)

    val text = StringWriter().also { notebook.writeJson(it, "\n") }.toString()
    val savedCell = com.intellij.jupyter.core.jackson.readTree(text).path("cells")[0]
    assertEquals("code", savedCell.path("cell_type").asText())
    // source is written as an array of lines, and joining them gives the code back.
    assertEquals(loadCode, savedCell.path("source").joinToString("") { it.asText() })

    val reloaded = JupyterNotebookSchemaVersion.loadNotebook(text).getCell(0)
    assertEquals(JupyterCellType.DATA_INPUT, reloaded.cellType)
    // The file and variable metadata survive the save and reload.
    assertEquals(JupyterDataInputCellMetadata("data.csv", "df_data"), reloaded.dataInputMetadata)
  }

  @Test
  fun `a cell whose code was edited stays code and loses its data-input metadata`() {
    // Appending .head() makes the source differ from the load code.
    val cell = JupyterNotebookSchemaVersion.loadNotebook(notebook("$loadCode.head()")).getCell(0)
    assertEquals(JupyterCellType.CODE, cell.cellType)
    assertNull(cell.dataInputMetadata)
  }

  @Test
  fun `running a data-input cell runs the load code of its file with the file's separator`() {
    val dir = Files.createTempDirectory("di").toFile()
    // A semicolon-separated file, so the executor has to detect ';'.
    File(dir, "data.csv").writeText("a;b;c\n1;2;3\n")
    val file = File(dir, "n.ipynb").apply { writeText(notebook(loadCode)) }
    val project = runBlocking { openProject(dir) }
    val disposable = Disposer.newDisposable()
    val backed = BackedNotebookVirtualFile.getOrLoadForDisposable(LocalFileSystem.getInstance().findFileByIoFile(file)!!, disposable)
    // A document holding the notebook's source text, handed to the executor.
    val document = EditorFactory.getInstance().createDocument(backed.notebook.asSource())
    val pointer = object : NotebookIntervalPointer {
      override fun get() = NotebookCellLines.Interval(0, NotebookCellLines.CellType.CODE, 0..1, NotebookCellLines.MarkersAtLines.TOP, "data_input")
    }
    val executor = JupyterDataInputFileTaskExecutor()
    // The !! and single() require the executor to accept this cell and create exactly one task.
    val task = executor.createTasksIfApplicable(project, backed, document, pointer)!!.single()
    val result = runBlocking { executor.executeIfApplicable(task) } as JupyterTaskExecutorResult.FinishedSuccessfully
    // The task's source is the load code with sep=";" added to read_csv.
    assertEquals("import pandas as pd\ndf_data = pd.read_csv(\"data.csv\", sep=\";\")\ndf_data", result.tasks.single().source.get())
    Disposer.dispose(disposable)
  }
}
