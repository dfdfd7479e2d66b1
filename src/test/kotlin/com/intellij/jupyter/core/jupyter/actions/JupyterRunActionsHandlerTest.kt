/*
 * Opens a notebook with a markdown cell, a plain code cell and a data-input cell on the test
 * interpreter. It selects every cell and runs them through the run-actions handler, the way an
 * editor action would. It then waits for outputs and checks them in memory and in the saved file.
 * The data context carries only the project and editor, and the selection and handler call run
 * inside the EDT context. The finally block clears the kernel runtime and then disposes the
 * project, even when an assertion fails.
 */
package com.intellij.jupyter.core.jupyter.actions

import com.intellij.jupyter.core.core.impl.actions.NotebookCellLinesActionUtil
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterRuntimeService
import com.intellij.jupyter.core.jupyter.helper.notebookFile
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.cellSelectionModel
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.EDT
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import host.openProject
import host.useTestPython
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class JupyterRunActionsHandlerTest {
  @TempDir
  lateinit var dir: File

  @Test
  fun `the run-cell path runs the selected cells through the notebook language's handler, a data-input cell like any other`() = runBlocking {
    useTestPython()
    // This is the file named in the third cell's metadata, and its loaded frame must show "Oslo".
    File(dir, "data.csv").writeText("city,temp\nOslo,4\n")
    File(dir, "r.ipynb").writeText("""{"cells": [
      {"cell_type": "markdown", "id": "m", "metadata": {}, "source": "# Title"},
      {"cell_type": "code", "execution_count": null, "id": "c", "metadata": {}, "outputs": [], "source": "print(20 + 22)"},
      {"cell_type": "code", "execution_count": null, "id": "d", "outputs": [], "source": "import pandas as pd\ndf_data = pd.read_csv(\"data.csv\")\ndf_data",
       "metadata": {"import_data_from_file": {"file_name": "data.csv", "variable_name": "df_data"}}}],
      "metadata": {"kernelspec": {"name": "python3", "display_name": "Python 3", "language": "python"}}, "nbformat": 4, "nbformat_minor": 5}""")
    val project = openProject(dir)
    val file = LocalFileSystem.getInstance().findFileByIoFile(File(dir, "r.ipynb"))!!
    try {
      // single() fails unless the file opens in exactly one text editor.
      val editor = FileEditorManager.getInstance(project).openFile(file, true).filterIsInstance<TextEditor>().single().editor
      val notebook = editor.notebookFile.notebook
      // The context answers only PROJECT and EDITOR by key name, and any other key yields null.
      val context = DataContext { mapOf(CommonDataKeys.PROJECT.name to project, CommonDataKeys.EDITOR.name to editor)[it] }
      withContext(Dispatchers.EDT) {
        val selection = editor.cellSelectionModel!!
        // Every interval is selected, the markdown cell included, so the handler receives all
        // three cells; the markdown cell must still end with no outputs.
        NotebookCellLines.get(editor).intervals.forEach(selection::selectCell)
        NotebookCellLinesActionUtil.withRunActionsHandler(context) { handler, dataContext -> handler.runSelectedCells(dataContext) }
      }
      // Polls every 100 ms for up to 60 s until both code cells (drop(1) skips the markdown) have
      // outputs and neither is executing; withTimeout throws if they never settle.
      withTimeout(60_000) { while (notebook.computeCells().drop(1).any { it.outputs?.outputs.isNullOrEmpty() || it.executing }) delay(100) }
      val (markdown, code, dataInput) = notebook.computeCells()
      assertNull(markdown.outputs)
      // "print(20 + 22)" gives one stream output whose text array is ["42\n"].
      assertEquals(listOf("42\n"), code.outputs!!.outputs.single().json.path("text").map { it.asText() })
      assertTrue("Oslo" in dataInput.outputs!!.outputs.single().json.path("data").path("text/plain").joinToString("") { it.asText() })
      // The data-input cell is saved as a code cell that keeps its results.
      editor.notebookFile.save()
      // In the saved JSON, cells index 2 is the data-input cell, and its outputs must survive the
      // save.
      assertTrue("Oslo" in com.intellij.jupyter.core.jackson.readTree(file.readText()).path("cells").get(2).path("outputs").toString())
    }
    finally {
      // Awaits the runtime being cleared before the project goes away.
      JupyterRuntimeService.getInstance(project).clearRuntime(file).await()
      Disposer.dispose(project)
    }
  }
}
