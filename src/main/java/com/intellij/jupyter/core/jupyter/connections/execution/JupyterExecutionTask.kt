package com.intellij.jupyter.core.jupyter.connections.execution

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import kotlinx.coroutines.CompletableDeferred
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

/** One piece of code to run on a notebook's kernel, usually a cell's source. */
class JupyterExecutionTask(
  code: String,
  val options: Options,
  val handlerFactory: suspend (Throwable) -> Unit,
  val sourceNotebook: BackedNotebookVirtualFile,
  val targetNotebook: BackedNotebookVirtualFile,
  val project: Project?,
) {
  val taskId: Int = nextTaskId.incrementAndGet()

  /** The code to send; cleared once the task is cancelled. */
  val source: AtomicReference<String?> = AtomicReference(code)

  /** Completed with true when the code ran without error. */
  val resultWaiter: CompletableDeferred<Boolean> = CompletableDeferred()

  /** The notebook whose cell gets the outputs. */
  val notebookVirtualFile: BackedNotebookVirtualFile get() = targetNotebook

  /** The notebook whose kernel session runs the code. */
  val virtualFileForSession: BackedNotebookVirtualFile get() = sourceNotebook

  val jupyterCell: JupyterCell?
    get() = options.cellPointer?.get()?.let { notebookVirtualFile.notebook.getCellOrNull(it.ordinal) }

  fun isValid(): Boolean = project?.isDisposed == false && (options.cellPointer == null || options.cellPointer.get() != null)

  override fun toString(): String = "JupyterExecutionTask($taskId, ${options.purpose})"

  enum class Purpose { CELL_EXECUTION, SILENT, DEBUG }

  class Options(
    val purpose: Purpose,
    val cellPointer: NotebookIntervalPointer?,
    val silent: Boolean = purpose == Purpose.SILENT,
    val shouldNotifyWhenSubmitted: Boolean = purpose == Purpose.CELL_EXECUTION,
    private val data: Map<Key<*>, Any> = emptyMap(),
  ) {
    fun <T : Any> withData(key: Key<T>, value: T): Options = Options(purpose, cellPointer, silent, shouldNotifyWhenSubmitted, data + (key to value))

    @Suppress("UNCHECKED_CAST")
    fun <T : Any> get(key: Key<T>): T? = data[key] as T?

    companion object {
      fun cellExecution(cellPointer: NotebookIntervalPointer): Options = Options(Purpose.CELL_EXECUTION, cellPointer)
      fun silent(): Options = Options(Purpose.SILENT, null)
    }
  }

  companion object {
    private val nextTaskId = AtomicInteger()
  }
}

/** How a request ended, from the status of its execute_reply. */
enum class JupyterExecutionStatus { OK, ERROR, ABORTED }

fun JupyterMessage.getSafeExecutionStatus(): JupyterExecutionStatus? = when (messageContent.get("status")?.asText()) {
  "ok" -> JupyterExecutionStatus.OK
  "error" -> JupyterExecutionStatus.ERROR
  "aborted" -> JupyterExecutionStatus.ABORTED
  else -> null
}

fun JupyterMessage.getExecutionCount(): Int? = messageContent.get("execution_count")?.takeIf { it.isInt }?.asInt()

