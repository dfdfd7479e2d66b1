/*
 * Drives JupyterKernelManagementAction on a notebook backed by a managed server. A second kernel
 * spec is written into the Jupyter data directory so the server has two kernels to offer. The
 * action stays hidden until JupyterRuntimeService has a session for the file. Once it has, its
 * children list the server's kernels with a check icon on the current one. Choosing "Second"
 * switches the session, which is awaited by polling. The finally block clears the runtime before
 * deleting the spec and disposing the file's owner and the project.
 */
package com.intellij.jupyter.py.connections.actions

import com.intellij.icons.AllIcons
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterRuntimeService
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import host.useTestPython
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

/** Switches a notebook's kernel on the managed Jupyter server that the program starts from the test interpreter. */
class JupyterKernelManagementActionTest {
  @TempDir
  lateinit var dir: File

  @Test
  fun `the toolbar lists the server's kernels and switches the notebook to the chosen one`() = runBlocking {
    useTestPython()
    // A second kernel for the server to offer: the server reads the user's kernel specs on each request.
    val dataDir = System.getenv("JUPYTER_DATA_DIR")?.let(::File) ?: File(System.getProperty("user.home"), ".local/share/jupyter")
    // The directory name is the kernel's name, so spec.name is what the session and the notebook
    // must report after the switch; nanoTime keeps it unique per run.
    val spec = File(dataDir, "kernels/py-second-${System.nanoTime()}").apply { mkdirs() }
    // The display_name "Second" is the label the action's child entry carries.
    File(spec, "kernel.json").writeText("""{"argv": ["/usr/bin/python3", "-m", "ipykernel_launcher", "-f", "{connection_file}"], "display_name": "Second", "language": "python"}""")
    val project = Project(dir.path)
    // Owns the loaded notebook file; it is disposed in finally.
    val disposable = Disposer.newDisposable()
    try {
      File(dir, "k.ipynb").writeText("""{"cells": [], "metadata": {"kernelspec": {"name": "python3", "display_name": "Python 3", "language": "python"}}, "nbformat": 4, "nbformat_minor": 5}""")
      val file = BackedNotebookVirtualFile.getOrLoadForDisposable(LocalFileSystem.getInstance().findFileByIoFile(File(dir, "k.ipynb"))!!, disposable)
      // The data context answers only PROJECT and VIRTUAL_FILE, by key name; any other key gives
      // null.
      val event = AnActionEvent({ mapOf(CommonDataKeys.PROJECT.name to project, CommonDataKeys.VIRTUAL_FILE.name to file.file)[it] })
      val action = JupyterKernelManagementAction()
      action.update(event)
      assertFalse(event.presentation.isVisible, "no session yet, no kernels to choose from")

      // !! fails the test if no session could be created.
      JupyterRuntimeService.getInstance(project).getOrCreateSession(file)!!
      action.update(event)
      assertTrue(event.presentation.isEnabledAndVisible)
      // Children keyed by their label; if two share a label, the later one wins.
      val children = action.getChildren(event).associateBy { it.templatePresentation.text }
      // The current kernel is listed under the server's display name "Python 3 (ipykernel)", not
      // the notebook's "Python 3", and carries the check icon.
      assertEquals(AllIcons.Actions.Checked, children.getValue("Python 3 (ipykernel)").templatePresentation.icon)
      assertEquals(null, children.getValue("Second").templatePresentation.icon)

      children.getValue("Second").actionPerformed(event)
      // Polls every 100 ms and throws TimeoutCancellationException if the session has not switched
      // within 60 seconds.
      withTimeout(60_000) {
        while (JupyterRuntimeService.getInstance(project).getNotebookSession(file)?.kernelSpec?.name != spec.name) delay(100)
      }
      // The switch is also written to the notebook's own kernelspec metadata.
      assertEquals(spec.name, file.notebook.kernelSpec?.name)
    }
    finally {
      // Awaited so the session is gone before the spec directory is deleted.
      JupyterRuntimeService.getInstance(project).clearRuntime(File(dir, "k.ipynb").let { LocalFileSystem.getInstance().findFileByIoFile(it)!! }).await()
      spec.deleteRecursively()
      Disposer.dispose(disposable)
      Disposer.dispose(project)
    }
  }
}
