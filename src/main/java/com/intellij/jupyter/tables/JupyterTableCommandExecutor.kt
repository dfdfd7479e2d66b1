package com.intellij.jupyter.tables

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterExecutionCallbackAdapter
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterExecutionState
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessageType
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterStatusMessage
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterRuntimeService
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.Project
import com.intellij.scientific.tables.DSTableDataException
import com.intellij.scientific.tables.api.DSSessionListener
import com.intellij.scientific.tables.api.DSTableCommandExecutor
import com.intellij.scientific.tables.api.TableCommand
import com.intellij.scientific.tables.api.TableCommandCodeProvider
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/** Runs a table's commands on the kernel of its notebook and gives back what they print. */
class JupyterTableCommandExecutor(
  private val project: Project,
  private val notebookFile: BackedNotebookVirtualFile,
  private val cellPointer: NotebookIntervalPointer,
  private val editor: EditorImpl,
) : DSTableCommandExecutor {
  private val sessionListeners = CopyOnWriteArrayList<DSSessionListener>()

  override val dataAccessorClass: Class<*> get() = javaClass

  override val isExecutionAvailable: Boolean
    get() = JupyterRuntimeService.getInstance(project).getNotebookSession(notebookFile) != null

  override fun executeCommand(tableCommand: TableCommand, tableCommandCodeProvider: TableCommandCodeProvider): String =
    throw DSTableDataException("No code for the table command $tableCommand")

  /**
   * Runs [commandCode] on the kernel and waits for its reply.
   * @return what the code printed to stdout
   * @throws DSTableDataException when there is no kernel, the code fails or no reply comes in time
   */
  override fun executeCommand(commandCode: String): String {
    val session = JupyterRuntimeService.getInstance(project).getNotebookSession(notebookFile)
                  ?: throw DSTableDataException("The notebook has no running kernel")
    val stdout = StringBuilder()
    val done = CompletableFuture<String?>()
    // The reply comes on the shell channel, the printed text on iopub: the command is done once the
    // reply has come and the kernel is idle again, which it tells after the last output.
    val callback = object : JupyterExecutionCallbackAdapter() {
      private var error: String? = null
      private var replied = false
      private var idle = false

      override fun onUpdateOutput(message: JupyterMessage) {
        val content = message.messageContent
        when (message.header.messageType) {
          JupyterMessageType.STREAM -> if (content.path("name").asText() == "stdout") synchronized(stdout) { stdout.append(content.path("text").asText()) }
          JupyterMessageType.ERROR -> synchronized(this) { error = "${content.path("ename").asText()}: ${content.path("evalue").asText()}" }
          else -> {}
        }
      }

      override fun onStatus(message: JupyterStatusMessage) {
        if (message.executionState != JupyterExecutionState.IDLE) return
        synchronized(this) { idle = true }
        finishIfDone()
      }

      override fun onExecuteReply(message: JupyterMessage) {
        synchronized(this) {
          replied = true
          if (message.messageContent.path("status").asText() != "ok" && error == null) error = "the command failed"
        }
        finishIfDone()
      }

      private fun finishIfDone() {
        val result = synchronized(this) { if (replied && idle) error ?: "" else return }
        done.complete(result.ifEmpty { null })
        finalizeCallback()
      }
    }
    session.kernelClient.execute(commandCode, session.sessionId, {}, listOf(callback), false)
    val error = try {
      done.get(COMMAND_TIMEOUT_SECONDS, TimeUnit.SECONDS)
    }
    catch (e: TimeoutException) {
      throw DSTableDataException("No reply from the kernel in $COMMAND_TIMEOUT_SECONDS seconds", e)
    }
    if (error != null) throw DSTableDataException(error)
    return synchronized(stdout) { stdout.toString() }
  }

  override fun notifyAsyncOutputLoaded() {}

  override fun addSessionListener(listener: DSSessionListener) {
    sessionListeners += listener
  }

  override fun removeSessionListener(listener: DSSessionListener) {
    sessionListeners -= listener
  }

  override fun restoreOutputWithoutStaticTableData() {}

  private companion object {
    const val COMMAND_TIMEOUT_SECONDS = 60L
  }
}

/** The name under which the kernel keeps the result of the run with [executionCount]. */
fun getContentName(executionCount: Int): String = "Out[$executionCount]"
