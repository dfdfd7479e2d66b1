package com.intellij.jupyter.tables

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterExecutionException
import com.intellij.jupyter.core.jupyter.connections.execution.executeAndReadStdout
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterRuntimeService
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.Project
import com.intellij.scientific.tables.DSTableDataException
import com.intellij.scientific.tables.api.DSSessionListener
import com.intellij.scientific.tables.api.DSTableCommandExecutor
import com.intellij.scientific.tables.api.TableCommand
import com.intellij.scientific.tables.api.TableCommandCodeProvider
import java.util.concurrent.CopyOnWriteArrayList

/** Runs a table's commands on the kernel of its notebook and gives back what they print. */
class JupyterTableCommandExecutor(
  private val project: Project,
  val notebookFile: BackedNotebookVirtualFile,
  private val cellPointer: NotebookIntervalPointer,
  private val editor: EditorImpl,
) : DSTableCommandExecutor {
  /**
   * Copy-on-write, so adding or removing a listener never disturbs an iteration in progress.
   */
  private val sessionListeners = CopyOnWriteArrayList<DSSessionListener>()

  override val dataAccessorClass: Class<*> get() = javaClass

  /**
   * True while the notebook has a kernel session; executeCommand throws without one.
   */
  override val isExecutionAvailable: Boolean
    get() = JupyterRuntimeService.getInstance(project).getNotebookSession(notebookFile) != null

  /**
   * Commands given by kind always fail here; only code passed as text runs.
   */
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
    return try {
      // Waits at most COMMAND_TIMEOUT_SECONDS for the reply.
      session.executeAndReadStdout(commandCode, true, COMMAND_TIMEOUT_SECONDS)
    }
    catch (e: JupyterExecutionException) {
      // Kernel failures become table-data errors, keeping the kernel's message when there is one.
      throw DSTableDataException(e.message ?: "The command failed", e)
    }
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
    /**
     * One minute per command, after which the command counts as failed.
     */
    const val COMMAND_TIMEOUT_SECONDS = 60L
  }
}

/** The name under which the kernel keeps the result of the run with [executionCount]. */
fun getContentName(executionCount: Int): String = "Out[$executionCount]"
