// The start's `run FILE.ipynb [CELL]` command: opens the notebook in its editor, selects its cells (or cell number CELL) and runs
// them as the IDE's run-cell action does, through the run handler of the notebook's language; waits for them, prints each cell's
// outputs and the first lines of the Jupyter tool window's tabs (a managed server's log), and saves the notebook.
package host

import com.intellij.jupyter.core.core.impl.actions.NotebookCellLinesActionUtil
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterRuntimeService
import com.intellij.jupyter.core.jupyter.helper.notebookFile
import com.intellij.jupyter.core.jupyter.inlays.progress.JupyterInlayProgressStatusManager
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.jupyter.core.jupyter.server.ui.getJupyterToolWindow
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookIntervalPointerFactory
import com.intellij.notebooks.visualization.cellSelectionModel
import com.intellij.notebooks.visualization.ui.ProgressStatus
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.EDT
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

private val STOPPED = setOf(ProgressStatus.STOPPED_OK, ProgressStatus.STOPPED_ERROR, ProgressStatus.CANCELLED)

suspend fun run(project: Project, args: List<String>) {
  if (args.isEmpty() || args.size > 2) throw UsageException("usage: PROJECT_DIR run FILE.ipynb [CELL]")
  val file = LocalFileSystem.getInstance().findFileByIoFile(projectFile(project, args[0]))
    ?: throw UsageException("no such file: ${args[0]}")
  val editor = FileEditorManager.getInstance(project).openFile(file, true).filterIsInstance<TextEditor>().map { it.editor }.firstOrNull { NotebookCellLines.hasSupport(it) }
               ?: throw UsageException("${args[0]} does not open as a notebook")
  val cells = NotebookCellLines.get(editor).intervals
  val wanted = args.getOrNull(1)?.let { number ->
    listOf(number.toIntOrNull()?.let { cells.getOrNull(it - 1) } ?: throw UsageException("CELL must be within 1..${cells.size}"))
  } ?: cells
  val context = DataContext { id ->
    when (id) {
      CommonDataKeys.PROJECT.name -> project
      CommonDataKeys.EDITOR.name -> editor
      CommonDataKeys.VIRTUAL_FILE.name -> file
      else -> null
    }
  }
  withContext(Dispatchers.EDT) {
    val selection = editor.cellSelectionModel!!
    selection.selectSingleCell(wanted.first())
    wanted.drop(1).forEach(selection::selectCell)
    NotebookCellLinesActionUtil.withRunActionsHandler(context) { handler, dataContext -> handler.runSelectedCells(dataContext) }
  }
  // The run of each code cell ends stopped: finished, failed or cancelled.
  val pointers = wanted.filter { it.type == NotebookCellLines.CellType.CODE }.map { NotebookIntervalPointerFactory.get(editor).create(it) }
  val statuses = JupyterInlayProgressStatusManager.getInstance(project)
  while (pointers.any { statuses.getProgressStatus(it) !in STOPPED }) delay(100)
  // Outputs are written on the UI thread; what was queued there before this point is done after it.
  withContext(Dispatchers.EDT) {}
  val notebookFile = editor.notebookFile
  for (cell in wanted) printCell(cell.ordinal + 1, notebookFile.notebook.getCell(cell.ordinal))
  for (content in getJupyterToolWindow(project)?.contentManager?.contents.orEmpty()) {
    println("--- Jupyter tool window: ${content.displayName}")
    describeComponent(content.component).lines().take(8).forEach(::println)
  }
  notebookFile.save()
  println("Saved ${file.path}")
  JupyterRuntimeService.getInstance(project).clearRuntime(file).await()
}

private fun printCell(number: Int, cell: JupyterCell) {
  println("--- cell $number [${cell.executionCount ?: " "}] ${cell.cellType.name.lowercase()}")
  for (output in cell.outputs?.outputs.orEmpty()) {
    val json = output.json
    val text = when (output.outputType.jsonName) {
      "stream" -> json.path("text").joinToString("") { it.asText() }
      "error" -> "${json.path("ename").asText()}: ${json.path("evalue").asText()}\n"
      else -> json.path("data").let { data ->
        data.get("application/json")?.toString() ?: data.path("text/plain").let { node -> if (node.isArray) node.joinToString("") { it.asText() } else node.asText() }
      } + "\n"
    }
    print("${output.outputType.jsonName}: $text")
  }
}
