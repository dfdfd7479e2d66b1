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
  /** A task whose code runs in and for the same notebook. */
  constructor(code: String, options: Options, handlerFactory: suspend (Throwable) -> Unit, project: Project?, virtualFile: BackedNotebookVirtualFile) :
    this(code, options, handlerFactory, virtualFile, virtualFile, project)

  /**
   * Shared by all notebooks: ids rise by one per task made, starting at 1.
   */
  val taskId: Int = nextTaskId.incrementAndGet()

  /** The code to send; cleared once the task is cancelled. */
  val source: AtomicReference<String?> = AtomicReference(code)

  /** Completed with true when the code ran without error. */
  val resultWaiter: CompletableDeferred<Boolean> = CompletableDeferred()

  /** The notebook whose cell gets the outputs. */
  val notebookVirtualFile: BackedNotebookVirtualFile get() = targetNotebook

  /** The notebook whose kernel session runs the code. */
  val virtualFileForSession: BackedNotebookVirtualFile get() = sourceNotebook

  /**
   * Looked up by the pointer's current ordinal in the target notebook. It is null when the pointer
   * no longer resolves or no cell has that ordinal.
   */
  val jupyterCell: JupyterCell?
    get() = options.cellPointer?.get()?.let { notebookVirtualFile.notebook.getCellOrNull(it.ordinal) }

  /**
   * False for a null or disposed project, or when the task's cell was deleted. A task with no cell
   * needs only a live project.
   */
  fun isValid(): Boolean = project?.isDisposed == false && (options.cellPointer == null || options.cellPointer.get() != null)

  override fun toString(): String = "JupyterExecutionTask($taskId, ${options.purpose})"

  enum class Purpose { CELL_EXECUTION, SILENT, DEBUG }

  /**
   * How a task runs. [showOutput] false: the cell's outputs and state are left as they are. [debugHelper]: the code is the
   * debugger's own (e.g. attaching it), not the cell's run, so the cell is left as it is too.
   */
  data class Options(
    val purpose: Purpose,
    val intervalPointer: NotebookIntervalPointer?,
    val silent: Boolean = purpose == Purpose.SILENT,
    val shouldNotifyWhenSubmitted: Boolean = purpose == Purpose.CELL_EXECUTION,
    private val data: Map<Key<*>, Any> = emptyMap(),
    val jumpToNextCell: Boolean = false,
    val showOutput: Boolean = true,
    val storeHistory: Boolean = !silent,
    val reportSuccessToListeners: Boolean = true,
    val needAddingCode: Boolean = false,
    val addCommandToHistories: Boolean = true,
    val collectVariables: Boolean = false,
    val debugHelper: Boolean = false,
  ) {
    /**
     * The same pointer as intervalPointer.
     */
    val cellPointer: NotebookIntervalPointer? = intervalPointer

    /**
     * Returns a copy and leaves these options unchanged. A key set twice keeps the last value.
     */
    fun <T : Any> withData(key: Key<T>, value: T): Options = copy(data = data + (key to value))

    @Suppress("UNCHECKED_CAST")
    fun <T : Any> get(key: Key<T>): T? = data[key] as T?

    companion object {
      // Not silent, so it stores history and notifies when submitted.
      fun cellExecution(cellPointer: NotebookIntervalPointer): Options = Options(Purpose.CELL_EXECUTION, cellPointer)
      // Silent with no cell, so history and submit notification are off.
      fun silentExecution(): Options = Options(Purpose.SILENT, null)
    }
  }

  companion object {
    private val nextTaskId = AtomicInteger()
  }
}

/** How a request ended, from the status of its execute_reply. */
enum class JupyterExecutionStatus { OK, ERROR, ABORTED }

/**
 * An unknown or missing status gives null, not an exception.
 */
fun JupyterMessage.getSafeExecutionStatus(): JupyterExecutionStatus? = when (messageContent.get("status")?.asText()) {
  "ok" -> JupyterExecutionStatus.OK
  "error" -> JupyterExecutionStatus.ERROR
  "aborted" -> JupyterExecutionStatus.ABORTED
  else -> null
}

/**
 * Null when execution_count is missing or not an int, such as JSON null.
 */
fun JupyterMessage.getExecutionCount(): Int? = messageContent.get("execution_count")?.takeIf { it.isInt }?.asInt()

