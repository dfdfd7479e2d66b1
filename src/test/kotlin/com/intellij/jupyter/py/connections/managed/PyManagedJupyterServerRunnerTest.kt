package com.intellij.jupyter.py.connections.managed

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionQueueStore
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionTask
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterRuntimeService
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterManagedServerConfig
import com.intellij.jupyter.core.jupyter.notification.JupyterNotification
import com.intellij.jupyter.core.jupyter.server.ui.getJupyterToolWindow
import com.intellij.notification.Notifications
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogBuilder
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import host.CellPointer
import host.openProject
import host.testPython
import host.useTestPython
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.net.Socket
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.SwingUtilities
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** The managed server that the program starts from the project's interpreter (.ci/run installs python3-notebook). */
class PyManagedJupyterServerRunnerTest {
  @TempDir
  lateinit var dir: File

  /**
   * Writes a one-cell notebook printing 1 and loads it as a backed file whose lifetime is tied to
   * the project.
   */
  private fun notebook(project: Project, name: String): BackedNotebookVirtualFile {
    val file = File(dir, name).apply {
      writeText("""{"cells": [{"cell_type": "code", "execution_count": null, "id": "c", "metadata": {}, "outputs": [], "source": "print(1)"}],
        "metadata": {"kernelspec": {"name": "python3", "display_name": "Python 3", "language": "python"}}, "nbformat": 4, "nbformat_minor": 5}""")
    }
    return BackedNotebookVirtualFile.getOrLoadForDisposable(LocalFileSystem.getInstance().findFileByIoFile(file)!!, project)
  }

  /**
   * The server counts as up while a TCP connection to it succeeds; any failure to connect counts
   * as gone.
   */
  private fun answers(host: String, port: Int) = runCatching { Socket(host, port).close() }.isSuccess

  @Test
  fun `the notebooks of a project run on one server started from its interpreter, whose address is read from its output`() = runBlocking {
    useTestPython()
    val project = openProject(dir)
    try {
      val runtime = JupyterRuntimeService.getInstance(project)
      val first = runtime.getOrCreateSession(notebook(project, "a.ipynb"))!!
      val second = runtime.getOrCreateSession(notebook(project, "b.ipynb"))!!
      // The address is read from the first session; the second must have the same URI, which shows
      // that both share one server.
      val address = first.jupyterServer.connectionParameters
      assertEquals("127.0.0.1", address.uri.host)
      assertEquals(address.uri, second.jupyterServer.connectionParameters.uri)
      // Each notebook gets its own, non-empty kernel id on that server.
      assertTrue(first.kernelId.isNotEmpty() && second.kernelId != first.kernelId)
      assertTrue(Notifications.Bus.shown.any { "Jupyter server started at" in it.content && "${address.uri.port}" in it.content })
      // An empty invokeAndWait lets queued UI work, such as adding the log tab, finish before the
      // tool window is read.
      SwingUtilities.invokeAndWait {}
      val tab = getJupyterToolWindow(project)!!.contentManager.contents.single()
      // The tab's first child is a scroll pane around the text area that holds the server's
      // output.
      val log = ((tab.component as java.awt.Container).getComponent(0) as JScrollPane).viewport.view as JTextArea
      assertTrue("http://127.0.0.1:${address.uri.port}/" in log.text, log.text)

      Disposer.dispose(project)
      // Polls every 100 ms, for at most 30 s, until the port stops accepting connections.
      withTimeout(30_000) { while (answers(address.uri.host, address.uri.port)) delay(100) }
    }
    finally {
      Disposer.dispose(project)
    }
  }

  /**
   * Picks server processes among this JVM's descendants by --no-browser in their command line; a
   * process whose command line is unknown gives an empty string and is left out.
   */
  private fun servers() = ProcessHandle.current().descendants().filter { "--no-browser" in it.info().commandLine().orElse("") }.toList()

  @Test
  fun `a start cancelled before the server serves stops the server's process`() = runBlocking {
    useTestPython()
    val project = openProject(dir)
    try {
      // Servers already running are recorded so only those this start makes are tracked.
      val others = servers()
      val start = launch(Dispatchers.IO) {
        // start runs on the IO dispatcher so this coroutine can cancel it while it waits for the
        // server.
        PyManagedJupyterServerRunner().start(project, notebook(project, "d.ipynb").file, "python3", JupyterManagedServerConfig("cancelled", "Cancelled"))
      }
      // A log tab appearing means the server process exists while start has not returned.
      withTimeout(30_000) { while (getJupyterToolWindow(project)?.contentManager?.contents.isNullOrEmpty()) delay(10) }
      // The new processes are taken before cancelling, as afterwards they may exit and drop out of
      // the descendant list.
      val started = servers() - others.toSet()
      start.cancelAndJoin()
      // Waits up to 10 s until every process this start made has ended.
      withTimeout(10_000) { while (started.any { it.isAlive }) delay(100) }
    }
    finally {
      Disposer.dispose(project)
    }
  }

  @Test
  fun `a server that exits before it serves is reported to the user`() = runBlocking {
    useTestPython()
    // The interpreter has Jupyter, but its app stops at once.
    val python = File(dir, "python").apply {
      // With -m the script writes to stderr and exits with 3, so the Jupyter app fails at once;
      // every other call goes to the test interpreter, so package detection still sees Jupyter.
      writeText("#!/bin/sh\n[ \"$1\" = -m ] && echo 'cannot start' >&2 && exit 3\nexec $testPython \"$@\"\n")
      setExecutable(true)
    }
    // Set before the project is opened, as the test relies on the project using this script as its
    // interpreter.
    System.setProperty("python.sdk.path", python.path)
    val project = openProject(dir)
    try {
      val file = notebook(project, "c.ipynb")
      val task = JupyterExecutionTask(file.notebook.getCell(0).source, JupyterExecutionTask.Options.cellExecution(CellPointer(0)),
                                      { e -> JupyterNotification.displayAndLogError(project, e) }, file, file, project)
      JupyterExecutionQueueStore.getQueue(project, file).submitTasksAndStart(listOf(task))
      // resultWaiter yields false for a failed run; the wait is bounded at 60 s.
      assertFalse(withTimeout(60_000) { task.resultWaiter.await() })
      // The dialog text must carry the script's exit code, 3.
      assertTrue(DialogBuilder.shown.any { "exited with code 3" in it }, DialogBuilder.shown.toString())
    }
    finally {
      Disposer.dispose(project)
    }
  }
}
