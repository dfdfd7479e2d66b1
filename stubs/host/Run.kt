// The start's `run FILE.ipynb [CELL]` command: runs the notebook's code cells (or cell number CELL) on a Jupyter kernel as the IDE's run-cell does, prints each cell's outputs and saves the notebook.
package host

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionQueueStore
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionTask
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterRuntimeService
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.jupyter.core.jupyter.notification.JupyterNotification
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

/** Points at the cell with a fixed index (the notebook is not edited while it runs). */
class CellPointer(private val ordinal: Int) : NotebookIntervalPointer {
  override fun get(): NotebookCellLines.Interval = NotebookCellLines.Interval(ordinal, NotebookCellLines.CellType.CODE)
}

suspend fun run(project: Project, args: List<String>) {
  if (args.isEmpty() || args.size > 2) throw UsageException("usage: PROJECT_DIR run FILE.ipynb [CELL]")
  val file = LocalFileSystem.getInstance().findFileByIoFile(projectFile(project, args[0]))
    ?: throw UsageException("no such file: ${args[0]}")
  val disposable = Disposer.newDisposable()
  try {
    val notebookFile = BackedNotebookVirtualFile.getOrLoadForDisposable(file, disposable)
    val cells = notebookFile.notebook.computeCells()
    val wanted = args.getOrNull(1)?.let { number ->
      val index = number.toIntOrNull()?.minus(1)?.takeIf { it in cells.indices } ?: throw UsageException("CELL must be within 1..${cells.size}")
      listOf(index)
    } ?: cells.indices.toList()
    val tasks = wanted.filter { cells[it].cellType == JupyterCellType.CODE }.map { index ->
      JupyterExecutionTask(cells[index].source, JupyterExecutionTask.Options.cellExecution(CellPointer(index)),
                           { e -> JupyterNotification.displayAndLogError(project, e) }, notebookFile, notebookFile, project)
    }
    JupyterExecutionQueueStore.getQueue(project, notebookFile).submitTasksAndStart(tasks)
    for (task in tasks) task.resultWaiter.await()
    // Outputs are written on the UI thread; what was queued there before this point is done after it.
    withContext(Dispatchers.EDT) {}
    for (index in wanted) printCell(index + 1, notebookFile.notebook.getCell(index))
    notebookFile.save()
    println("Saved ${file.path}")
    JupyterRuntimeService.getInstance(project).clearRuntime(file).await()
  }
  finally {
    Disposer.dispose(disposable)
  }
}

private fun printCell(number: Int, cell: JupyterCell) {
  println("--- cell $number [${cell.executionCount ?: " "}] ${cell.cellType.name.lowercase()}")
  for (output in cell.outputs?.outputs.orEmpty()) {
    val json = output.json
    val text = when (output.outputType.jsonName) {
      "stream" -> json.path("text").joinToString("") { it.asText() }
      "error" -> "${json.path("ename").asText()}: ${json.path("evalue").asText()}\n"
      else -> json.path("data").path("text/plain").let { node -> if (node.isArray) node.joinToString("") { it.asText() } else node.asText() } + "\n"
    }
    print("${output.outputType.jsonName}: $text")
  }
}
