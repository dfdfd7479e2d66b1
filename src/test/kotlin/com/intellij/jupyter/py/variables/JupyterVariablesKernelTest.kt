package com.intellij.jupyter.py.variables

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionQueueStore
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionTask
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterRuntimeService
import com.intellij.jupyter.core.jupyter.notification.JupyterNotification
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.vfs.LocalFileSystem
import host.CellPointer
import host.createToolWindow
import host.openProject
import host.useTestPython
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.awt.Container
import java.io.File
import javax.swing.JTable
import javax.swing.SwingUtilities
import kotlin.test.assertEquals

/** The variables window over a notebook whose cells run on the managed Jupyter server. */
class JupyterVariablesKernelTest {
  @TempDir
  lateinit var dir: File

  /** Unique on the server, whose sessions are per notebook path, as other tests run beside this one. */
  private val notebookName = "v${System.nanoTime()}.ipynb"

  /**
   * Depth-first over the component tree; returns the first JTable found, or null while the panel
   * has none yet.
   */
  private fun Container.table(): JTable? = components.firstNotNullOfOrNull { it as? JTable ?: (it as? Container)?.table() }

  @Test
  fun `the variables window lists the kernel's variables after a cell runs`() = runBlocking {
    useTestPython()
    // One code cell that defines two variables; the two rows expected below come from this source.
    File(dir, notebookName).writeText("""{"cells": [{"cell_type": "code", "execution_count": null, "id": "c1", "metadata": {}, "outputs": [],
      "source": ["count = 3\n", "names = ['ada', 'bob']"]}], "metadata": {"kernelspec": {"name": "python3", "display_name": "Python 3",
      "language": "python"}}, "nbformat": 4, "nbformat_minor": 5}""")
    val project = openProject(dir)
    val file = LocalFileSystem.getInstance().findFileByIoFile(File(dir, notebookName))!!
    FileEditorManager.getInstance(project).openFile(file, true)
    // The tool window is expected to hold exactly one content, and it must be the variables panel
    // or the cast fails.
    val panel = createToolWindow(project, "Jupyter Variables")!!.contentManager.contents.single().component as JupyterVariableViewPanel
    val notebook = BackedNotebookVirtualFile.takeIfBacked(file)!!
    val task = JupyterExecutionTask(notebook.notebook.getCell(0).source, JupyterExecutionTask.Options.cellExecution(CellPointer(0)),
                                    { e -> JupyterNotification.displayAndLogError(project, e) }, notebook, notebook, project)
    JupyterExecutionQueueStore.getQueue(project, notebook).submitTasksAndStart(listOf(task))
    try {
      withTimeout(90_000) {
        task.resultWaiter.await()
        // The table fills in after the result arrives, so poll for its two rows. The 90-second
        // bound covers the kernel start, the run and the refresh together.
        while (panel.table()?.rowCount != 2) delay(100)
      }
      val table = panel.table()!!
      // Reads the first three columns of each row: name, type and value.
      val rows = (0 until table.rowCount).map { row -> (0 until 3).map { table.getValueAt(row, it) } }
      assertEquals(listOf(listOf("count", "int", "3"), listOf("names", "list", "['ada', 'bob']")), rows)
    }
    finally {
      // Stops the kernel even when an assertion failed, so no session outlives the test.
      JupyterRuntimeService.getInstance(project).clearRuntime(file).await()
      // An empty EDT task returns only after the UI events queued by the teardown have run.
      SwingUtilities.invokeAndWait {}
    }
  }
}
