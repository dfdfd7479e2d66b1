/*
 * Turns a data-input notebook cell into runnable code in two passes. createTasksIfApplicable
 * clears the cell's outputs and, for a data-input cell with file metadata, emits one task that
 * carries that metadata under JupyterDataInputGenerateCodeTaskData.Key. executeIfApplicable later
 * takes the metadata from that key and resolves the file name against the notebook's directory. It
 * generates code for the file and returns a follow-up task for the same cell. On failure, the
 * follow-up task runs error-message code in the notebook's language instead.
 */
package com.intellij.jupyter.core.jupyter.data.input.run

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.editor.handlers.DataInputCodeGenerationContext
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionTask
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskExecutor
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskExecutorResult
import com.intellij.jupyter.core.jupyter.data.input.JupyterDataInputPathWithVariableName
import com.intellij.jupyter.core.jupyter.data.input.JupyterDataInputUtil
import com.intellij.jupyter.core.jupyter.data.input.hasFileMetadata
import com.intellij.jupyter.core.jupyter.data.input.importFileMetadataOrDefault
import com.intellij.jupyter.core.jupyter.editor.JupyterCellLinesProvider
import com.intellij.jupyter.core.jupyter.notification.JupyterNotification
import com.intellij.lang.Language
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.notebooks.visualization.getContentText
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType
import java.nio.file.InvalidPathException

internal class JupyterDataInputFileTaskExecutor : JupyterTaskExecutor {
  override fun createTasksIfApplicable(
    project: Project,
    notebookVirtualFile: BackedNotebookVirtualFile,
    document: Document,
    cellPointer: NotebookIntervalPointer
  ): List<JupyterExecutionTask>? {
    // If the pointer no longer yields an interval, no task is created.
    val interval = cellPointer.get() ?: return null

    if (JupyterCellLinesProvider.Util.getJupyterCellType(interval) != JupyterCellType.DATA_INPUT) return null

    val cell = notebookVirtualFile.notebook.getCell(interval.ordinal)

    // Outputs are cleared before the metadata check, so a data-input cell without file metadata
    // still loses its outputs.
    cell.outputs = null

    if (!cell.hasFileMetadata) return null

    // The metadata rides in the task options, and executeIfApplicable uses it to recognise tasks
    // it should handle.
    val metadata = JupyterDataInputGenerateCodeTaskData(cell.importFileMetadataOrDefault)

    val generateCodeTask = JupyterExecutionTask(
      code = getContentText(document, interval).toString(),
      options = JupyterExecutionTask.Options.cellExecution(cellPointer).withData(JupyterDataInputGenerateCodeTaskData.Key, metadata),
      handlerFactory = JupyterDataInputFileTaskExecutorCreateTasksIfApplicableGenerateCodeTaskClosure(project),
      sourceNotebook = notebookVirtualFile,
      targetNotebook = notebookVirtualFile,
      project = project,
    )

    return listOf(generateCodeTask)
  }

  /**
   * Returns null for tasks with no project or without the metadata key, such as any task not built
   * by createTasksIfApplicable.
   */
  override suspend fun executeIfApplicable(task: JupyterExecutionTask): JupyterTaskExecutorResult? {
    val project = task.project ?: return null

    val data = task.options.get(JupyterDataInputGenerateCodeTaskData.Key) ?: return null

    val language = task.notebookVirtualFile.notebook.language

    // Wraps the given code into a task for the same cell; errors are reported via a notification
    fun makeTask(project: Project, code: String): JupyterExecutionTask {
      // The !! assumes the incoming task was built with cellExecution options, as
      // createTasksIfApplicable does.
      return JupyterExecutionTask(
        code = code,
        options = JupyterExecutionTask.Options.cellExecution(task.options.cellPointer!!),
        handlerFactory = { e -> JupyterNotification.displayAndLogError(task.project, e) },
        sourceNotebook = task.notebookVirtualFile,
        targetNotebook = task.notebookVirtualFile,
        project = project,
      )
    }

    val fileName = data.metadata.fileName

    // Errors are not thrown here; they are returned as a successful result whose task runs the
    // error code.
    if (fileName.isNullOrBlank()) {
      val executionTask = makeTask(project, showError("unknown file '$fileName'", language))
      return JupyterTaskExecutorResult.FinishedSuccessfully(arrayOf(executionTask))
    }

    val fullPath = try {
      // Path.resolve joins a relative name to the notebook's folder, e.g. /work/nb.ipynb with
      // data/a.csv gives /work/data/a.csv; an absolute name is returned unchanged.
      task.notebookVirtualFile.file.toNioPath().parent!!.resolve(fileName)
    }
    catch (_: InvalidPathException) {
      val executionTask = makeTask(project, showError("unknown file '$fileName'", language))
      return JupyterTaskExecutorResult.FinishedSuccessfully(arrayOf(executionTask))
    }

    val cells = JupyterDataInputUtil.generateCells(
      notebookFile = task.notebookVirtualFile,
      project = project,
      fileListData = listOf(JupyterDataInputPathWithVariableName(path = fullPath, variableName = data.metadata.variableName)),
      generationContext = DataInputCodeGenerationContext.FOR_EXECUTION,
    )

    // Exactly one generated cell is expected; zero or several fall back to the error code.
    val validCode = cells.singleOrNull() ?: showError("unknown file '$fileName'", language)

    val executionTask = makeTask(project, validCode)
    return JupyterTaskExecutorResult.FinishedSuccessfully(arrayOf(executionTask))
  }

  /**
   * Builds the error as code text for notebookLanguage and asserts that the factory returned
   * non-null.
   */
  private fun showError(text: String, notebookLanguage: Language): String =
    JupyterDataInputErrorMessageFactory.makeErrorMessage(text, notebookLanguage)!!

  /**
   * The class holds no fields, so cancellation and interruption leave nothing to clean up.
   */
  override fun onTasksCanceled(taskWithError: JupyterExecutionTask, canceledTasks: List<JupyterExecutionTask>) {}

  override fun interruptExecution(project: Project, notebookVirtualFile: BackedNotebookVirtualFile) {}
}
