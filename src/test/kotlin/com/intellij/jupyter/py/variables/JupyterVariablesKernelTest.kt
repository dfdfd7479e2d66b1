/*
 * Drives the variables view against a real kernel. Each test writes a one-cell notebook, opens it
 * in a project and runs the cell through the execution queue. It then reads the kernel's
 * variables, either from the tool window's table or straight from JupyterVarsFrameAccessor. Each
 * test ends by clearing the notebook's runtime so its kernel does not outlive the test.
 */
package com.intellij.jupyter.py.variables

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterExecutionException
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionQueueStore
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionTask
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterRuntimeService
import com.intellij.jupyter.core.jupyter.notification.JupyterNotification
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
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
import kotlin.test.assertFailsWith

/** The variables window over a notebook whose cells run on the managed Jupyter server. */
class JupyterVariablesKernelTest {
  @TempDir
  lateinit var dir: File

  /** Unique on the server, whose sessions are per notebook path, as other tests run beside this one. */
  private val notebookName = "v${System.nanoTime()}.ipynb"

  /**
   * Depth-first search in component order for the first JTable among the container's descendants;
   * null if there is none.
   */
  private fun Container.table(): JTable? = components.firstNotNullOfOrNull { it as? JTable ?: (it as? Container)?.table() }

  private suspend fun openNotebook(): Pair<Project, VirtualFile> {
    useTestPython()
    // The cell sets count to 3 and names to a two-item list, which the assertions below expect.
    File(dir, notebookName).writeText("""{"cells": [{"cell_type": "code", "execution_count": null, "id": "c1", "metadata": {}, "outputs": [],
      "source": ["count = 3\n", "names = ['ada', 'bob']"]}], "metadata": {"kernelspec": {"name": "python3", "display_name": "Python 3",
      "language": "python"}}, "nbformat": 4, "nbformat_minor": 5}""")
    val project = openProject(dir)
    val file = LocalFileSystem.getInstance().findFileByIoFile(File(dir, notebookName))!!
    FileEditorManager.getInstance(project).openFile(file, true)
    return project to file
  }

  private fun runCell(project: Project, notebook: BackedNotebookVirtualFile): JupyterExecutionTask {
    val task = JupyterExecutionTask(notebook.notebook.getCell(0).source, JupyterExecutionTask.Options.cellExecution(CellPointer(0)),
                                    { e -> JupyterNotification.displayAndLogError(project, e) }, notebook, notebook, project)
    // Only submits and starts the queue; callers wait on the returned task's resultWaiter for the
    // run to finish.
    JupyterExecutionQueueStore.getQueue(project, notebook).submitTasksAndStart(listOf(task))
    return task
  }

  @Test
  fun `the variables window lists the kernel's variables after a cell runs`() = runBlocking {
    val (project, file) = openNotebook()
    // Expects the tool window to hold exactly one content whose component is the variables panel;
    // single() throws otherwise.
    val panel = createToolWindow(project, "Jupyter Variables")!!.contentManager.contents.single().component as JupyterVariableViewPanel
    val task = runCell(project, BackedNotebookVirtualFile.takeIfBacked(file)!!)
    try {
      withTimeout(90_000) {
        task.resultWaiter.await()
        // The table fills some time after the cell result arrives, so this polls until both
        // variables show; the 90-second timeout bounds both waits together.
        while (panel.table()?.rowCount != 2) delay(100)
      }
      val table = panel.table()!!
      // Takes the first three columns of each row: name, type and value.
      val rows = (0 until table.rowCount).map { row -> (0 until 3).map { table.getValueAt(row, it) } }
      assertEquals(listOf(listOf("count", "int", "3"), listOf("names", "list", "['ada', 'bob']")), rows)
    }
    finally {
      JupyterRuntimeService.getInstance(project).clearRuntime(file).await()
      // An empty invokeAndWait returns only after the Swing events already queued have run.
      SwingUtilities.invokeAndWait {}
    }
  }

  @Test
  fun `a variables load that fails puts the kernel helpers on the path with the next load`() = runBlocking {
    val (project, file) = openNotebook()
    val notebook = BackedNotebookVirtualFile.takeIfBacked(file)!!
    val accessor = JupyterVarsFrameAccessor(project, notebook)
    // No cell has run yet, so this first load fails; the test then checks that a later load still
    // succeeds.
    assertFailsWith<JupyterExecutionException> { accessor.loadValuesState() }
    try {
      withTimeout(90_000) { runCell(project, notebook).resultWaiter.await() }
      val variables = accessor.loadValuesState()!!
      // Names come back in the order the cell defined them.
      assertEquals(listOf("count", "names"), (0 until variables.size()).map { variables.getName(it) })
    }
    finally {
      JupyterRuntimeService.getInstance(project).clearRuntime(file).await()
    }
  }
}
