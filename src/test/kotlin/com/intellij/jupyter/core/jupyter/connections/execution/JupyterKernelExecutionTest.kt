/*
 * Runs real cells on a kernel and covers four cases: outputs and saving, queue order around silent
 * commands, interrupt, and restart. Each test builds a notebook under a fresh nanoTime name,
 * queues cell tasks per file through submit, and awaits their boolean results through results.
 * tearDown clears the runtime of every file in the temp dir before disposing, so no kernel carries
 * over to the next test.
 */
package com.intellij.jupyter.core.jupyter.connections.execution

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.action.JupyterRestartKernelAction
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterRuntimeService
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.jupyter.core.jupyter.notification.JupyterNotification
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.application.EDT
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import host.CellPointer
import host.useTestPython
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

/** Runs cells on the managed Jupyter server that the program starts from the test interpreter. */
class JupyterKernelExecutionTest {
  @TempDir
  lateinit var dir: File
  private lateinit var project: Project
  private val disposable = Disposer.newDisposable()

  @BeforeEach
  fun setUp() {
    // A new project for each test, created in setUp once dir has been filled.
    project = Project(dir.path)
    useTestPython()
  }

  @AfterEach
  fun tearDown() = runBlocking {
    // listFiles may return null, and orEmpty turns that into no iterations.
    for (file in dir.listFiles().orEmpty()) {
      LocalFileSystem.getInstance().findFileByIoFile(file)?.let { JupyterRuntimeService.getInstance(project).clearRuntime(it).await() }
    }
    Disposer.dispose(disposable)
    Disposer.dispose(project)
  }

  private fun notebook(vararg sources: String): BackedNotebookVirtualFile {
    // Sources pass through the JSON writer, so quotes and newlines are escaped; the id comes from
    // the source's hash, so equal sources would share an id.
    val cells = sources.joinToString(",") {
      """{"cell_type": "code", "execution_count": null, "id": "c${it.hashCode()}", "metadata": {}, "outputs": [], "source": ${com.intellij.jupyter.core.jackson.writeValueAsString(it)}}"""
    }
    // The nanoTime name gives each notebook its own file and therefore its own runtime.
    val file = File(dir, "n${System.nanoTime()}.ipynb")
    file.writeText("""{"cells": [$cells], "metadata": {"kernelspec": {"name": "python3", "display_name": "Python 3", "language": "python"}}, "nbformat": 4, "nbformat_minor": 5}""")
    return BackedNotebookVirtualFile.getOrLoadForDisposable(LocalFileSystem.getInstance().findFileByIoFile(file)!!, disposable)
  }

  private fun submit(file: BackedNotebookVirtualFile, vararg indexes: Int): List<JupyterExecutionTask> {
    val tasks = indexes.map {
      // Task errors are shown and logged through the notification helper.
      JupyterExecutionTask(file.notebook.getCell(it).source, JupyterExecutionTask.Options.cellExecution(CellPointer(it)),
                           { e -> JupyterNotification.displayAndLogError(project, e) }, file, file, project)
    }
    // Queues all the tasks and starts them in one call.
    JupyterExecutionQueueStore.getQueue(project, file).submitTasksAndStart(tasks)
    return tasks
  }

  private suspend fun results(tasks: List<JupyterExecutionTask>): List<Boolean> = withTimeout(60_000) {
    // Each waiter yields true on success and false on error or cancel; the empty EDT switch lets
    // EDT work already queued finish before callers read cell state.
    tasks.map { it.resultWaiter.await() }.also { withContext(Dispatchers.EDT) {} }
  }

  private fun JupyterCell.texts(): List<String> = outputs!!.outputs.map {
    // Joins stream text, error name and text/plain data for each output; missing fields add empty
    // strings, so each output maps to one string.
    it.json.path("text").joinToString("") { line -> line.asText() } + it.json.path("ename").asText() + it.json.path("data").path("text/plain").joinToString("") { line -> line.asText() }
  }

  @Test
  fun `cells run on the kernel and the saved notebook holds their outputs`() = runBlocking {
    val file = notebook("print('hello')\n6 * 7", "1 / 0")
    // "1 / 0" raises, so the second result is false.
    assertEquals(listOf(true, false), results(submit(file, 0, 1)))
    val (first, second) = file.notebook.computeCells()
    // The first cell has two outputs: the print's stream and the expression result "42" from 6 *
    // 7.
    assertEquals(listOf("hello\n", "42"), first.texts())
    assertEquals(listOf("ZeroDivisionError"), second.texts())
    // A fresh kernel numbers the two runs 1 and 2.
    assertEquals(listOf(1, 2), listOf(first.executionCount, second.executionCount))
    assertFalse(first.executing || second.executing)
    file.save()
    val saved = file.file.readText()
    // Checks the raw saved JSON, including the escaped newline; the file text becomes the failure
    // message.
    assertTrue("\"hello\\n\"" in saved && "ZeroDivisionError" in saved && "\"execution_count\": 2" in saved, saved)
  }

  @Test
  fun `a cell submitted while a silent command runs waits in the queue`() = runBlocking {
    val file = notebook("x = 0", "print(x)")
    // Cell 0 runs first so that x exists on the kernel.
    assertEquals(listOf(true), results(submit(file, 0)))
    val queue = JupyterExecutionQueueStore.getQueue(project, file)
    fun silent(code: String) = JupyterExecutionTask(code, JupyterExecutionTask.Options.silentExecution(), {}, file, file, project)
    // This command sleeps 3 s and then sets x to 's'.
    queue.submitTask(silent("import time\ntime.sleep(3)\nx = 's'"))
    val cell = submit(file, 1)
    // The 500 ms pause lets the sleeping command start, so cell 1 waits behind it.
    delay(500)
    // Queued after the cell, the command still runs before it, as the cell has not been sent yet.
    queue.submitTask(silent("x = 't'"))
    assertEquals(listOf(true), results(cell))
    // Printing "t", not "s" or "0", shows that both silent commands finished before the cell ran.
    assertEquals(listOf("t\n"), file.notebook.getCell(1).texts())
  }

  @Test
  fun `interrupt stops the running cell and drops the queued ones`() = runBlocking {
    val file = notebook("import time\nprint('started', flush=True)\ntime.sleep(60)", "print('never')")
    val tasks = submit(file, 0, 1)
    withTimeout(60_000) {
      // Waits for the flushed "started" line, so the sleep is already running when the interrupt
      // arrives.
      while (file.notebook.getCell(0).outputs!!.outputs.isEmpty()) delay(100)
    }
    // join waits until the interrupt has been carried out.
    JupyterExecutionInterruptService.getInstance(project).interruptExecution(file).join()
    // The interrupted task and the dropped task both report false.
    assertEquals(listOf(false, false), results(tasks))
    assertTrue(file.notebook.getCell(0).texts().contains("KeyboardInterrupt"), file.notebook.getCell(0).texts().toString())
    // The dropped cell never ran, so no "never" output appears.
    assertTrue(file.notebook.getCell(1).outputs!!.outputs.isEmpty())
  }

  @Test
  fun `restart action gives the notebook a fresh kernel`() = runBlocking {
    val file = notebook("x = 1", "x")
    assertEquals(listOf(true), results(submit(file, 0)))
    // The session before the restart, compared by identity below.
    val oldSession = JupyterRuntimeService.getInstance(project).getNotebookSession(file)!!
    val editor = EditorFactory.getInstance().createEditor(FileDocumentManager.getInstance().getDocument(file.file)!!, project, file.file, false)
    val context = mapOf(CommonDataKeys.EDITOR.name to editor, CommonDataKeys.PROJECT.name to project)
    // The event looks data up by key name in the map, and other keys give null.
    JupyterRestartKernelAction().actionPerformed(AnActionEvent({ context[it] }))
    withTimeout(60_000) {
      // Waits until a session exists and is a different object from the old one.
      while (JupyterRuntimeService.getInstance(project).getNotebookSession(file).let { it == null || it === oldSession }) delay(100)
    }
    // x from before the restart is gone, so evaluating it raises NameError.
    assertEquals(listOf(false), results(submit(file, 1)))
    assertEquals(listOf("NameError"), file.notebook.getCell(1).texts())
  }
}
