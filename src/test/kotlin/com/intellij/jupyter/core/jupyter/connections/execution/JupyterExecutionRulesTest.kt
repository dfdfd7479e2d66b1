/*
 * Checks execution rules that need no running kernel: messages routed to callbacks by parent id,
 * the execution count a cell keeps after a reply, and queued cells dropped on cancel. The message
 * helper builds messages from JSON text through the protocol parser. The notebook helper writes
 * notebooks into the temp dir and loads them under a disposable. tearDown disposes that disposable
 * before the project.
 */
package com.intellij.jupyter.core.jupyter.connections.execution

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.jupyter.core.jupyter.connections.execution.callbacks.JupyterExecutionCallbackData
import com.intellij.jupyter.core.jupyter.connections.execution.callbacks.JupyterTaskCallback
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterExecutionCallbackAdapter
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterKernelClient
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSessionId
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterExecutionState
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessageBase
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessageId
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterProtocolSchemaFactory
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterStatusMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.StringWebSocketMessage
import com.intellij.jupyter.core.jupyter.connections.server.JupyterServer
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.client.JupyterWebViewClient
import com.intellij.jupyter.core.jupyter.nbformat.JupyterKernelSpec
import com.intellij.notebooks.visualization.NotebookIntervalPointerConcurrentMap
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import host.CellPointer
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.net.ServerSocket
import java.net.URI
import java.time.ZonedDateTime

class JupyterExecutionRulesTest {
  @TempDir
  lateinit var dir: File
  /**
   * lazy, so the project is created only after JUnit has filled dir.
   */
  private val project by lazy { Project(dir.path) }
  private val disposable = Disposer.newDisposable()

  @AfterEach
  fun tearDown() {
    Disposer.dispose(disposable)
    Disposer.dispose(project)
  }

  /**
   * Builds a parsed message with a fresh nanoTime header id and a parent_header id of parent,
   * which is what routing matches on; channel defaults to iopub, and replies pass "shell".
   */
  private fun message(type: String, parent: String, content: String, channel: String = "iopub"): JupyterMessage =
    JupyterMessageBase.parse(StringWebSocketMessage(
      """{"header": {"msg_id": "${System.nanoTime()}", "msg_type": "$type", "session": "s"}, "parent_header": {"msg_id": "$parent"},
         "metadata": {}, "content": $content, "channel": "$channel"}"""), JupyterProtocolSchemaFactory.createSchema())

  private fun notebook(vararg sources: String): BackedNotebookVirtualFile {
    // Sources are spliced raw into the JSON, so they must not contain quotes, backslashes or
    // newlines; each call overwrites n.ipynb.
    val cells = sources.joinToString(",") { """{"cell_type": "code", "execution_count": null, "metadata": {}, "outputs": [], "source": "$it"}""" }
    val file = File(dir, "n.ipynb").apply { writeText("""{"cells": [$cells], "metadata": {}, "nbformat": 4, "nbformat_minor": 5}""") }
    return BackedNotebookVirtualFile.getOrLoadForDisposable(LocalFileSystem.getInstance().findFileByIoFile(file)!!, disposable)
  }

  @Test
  fun `kernel messages reach only the callbacks of their parent request`() {
    // Binds an ephemeral port, reads its number and closes the socket, so the server URI points at
    // a port where nothing listens.
    val closedPort = ServerSocket(0).use { it.localPort }
    val server = JupyterServer(JupyterConnectionParameters(URI("http://127.0.0.1:$closedPort/"), null, null)).also { Disposer.register(disposable, it) }
    val file = notebook("x")
    val client = JupyterKernelClient(project, JupyterKernelSpec("python3", null, null), server, "k", JupyterNotebookSessionId("s"),
                                     JupyterWebViewClient(file.file), file.file)
    val received = mutableListOf<String>()
    // Filled by execute's id callback; the !! below needs execute to report the id before its send
    // fails.
    var requestId: JupyterMessageId? = null
    val callback = object : JupyterExecutionCallbackAdapter() {
      override fun onUpdateOutput(message: JupyterMessage) { received += message.messageContent.path("text").asText() }
      override fun onStatus(message: JupyterStatusMessage) { received += message.executionState.name }
    }
    // Nothing listens on the port: the request is registered, its sending fails.
    runCatching { client.execute("print(1)", JupyterNotebookSessionId("s"), { requestId = it }, listOf(callback), false) }
    client.processWebSocketRawMessage(message("stream", requestId!!.id, """{"name": "stdout", "text": "mine"}"""))
    // The parent "other" matches no registered request, so "theirs" must not reach the callback.
    client.processWebSocketRawMessage(message("stream", "other", """{"name": "stdout", "text": "theirs"}"""))
    client.processWebSocketRawMessage(message("status", requestId!!.id, """{"execution_state": "busy"}"""))
    // Entries arrive in order, the stream text and then the status name, with the foreign stream
    // absent.
    assertEquals(listOf("mine", "BUSY"), received)
    // A status message for the request also updates the client's own execution state.
    assertEquals(JupyterExecutionState.BUSY, client.executionState)
  }

  @Test
  fun `execution count is kept unless the run was aborted or the cell is empty`() = runBlocking {
    val file = notebook("x", "")
    // Builds a fresh task and callback for the cell at index and feeds it an execute_reply with
    // the given status and execution_count 5. It then disposes the callback and returns the count
    // the cell holds. Calls share one notebook, so the aborted case runs right after two calls
    // that left 5, and its null shows that an aborted reply resets the count.
    fun complete(index: Int, status: String): Int? {
      val task = JupyterExecutionTask(file.notebook.getCell(index).source, JupyterExecutionTask.Options.cellExecution(CellPointer(index)),
                                      {}, file, file, project)
      val callback = JupyterTaskCallback(project, project.coroutineScope, task, task.resultWaiter, NotebookIntervalPointerConcurrentMap(),
                                         NotebookIntervalPointerConcurrentMap<ZonedDateTime>(), NotebookIntervalPointerConcurrentMap(), MessageTracker())
      callback.processCellCompletion(JupyterExecutionCallbackData(task, message("execute_reply", "p", """{"status": "$status", "execution_count": 5}""", "shell"), project, true))
      Disposer.dispose(callback)
      return file.notebook.getCell(index).executionCount
    }
    // Both "ok" and "error" replies keep the reply's count.
    assertEquals(5, complete(0, "ok"))
    assertEquals(5, complete(0, "error"))
    assertNull(complete(0, "aborted"))
    // Cell 1 has the empty source "", so even an ok reply leaves its count null.
    assertNull(complete(1, "ok"))
  }

  @Test
  fun `cancelling a notebook's executions drops its queued cells`() = runBlocking {
    val file = notebook("a", "b")
    // The queue comes from the per-project store, looked up by file.
    val queue = JupyterExecutionQueueStore.getQueue(project, file)
    // Each task is submitted with waitToFill = true and never started, so both stay in the queue.
    val tasks = (0..1).map {
      JupyterExecutionTask(file.notebook.getCell(it).source, JupyterExecutionTask.Options.cellExecution(CellPointer(it)), {}, file, file, project)
        .also { task -> queue.submitTask(task, waitToFill = true) }
    }
    assertEquals(2, queue.getRemainingTasks().size)
    queue.cancelExecutions()
    // Cancelled tasks complete their result waiters with false instead of leaving them pending.
    assertEquals(listOf(false, false), tasks.map { it.resultWaiter.await() })
    assertTrue(queue.getRemainingTasks().isEmpty())
    // Cancelling also empties each task's source pointer.
    assertTrue(tasks.all { it.source.get() == null })
  }
}
