package com.intellij.jupyter.core.jupyter.inlays.progress

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionStatus
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import java.time.ZonedDateTime
import java.util.concurrent.ConcurrentHashMap

/** Where a cell's run is: queued, running, or finished with a status. */
sealed class JupyterProgressStatus : com.intellij.notebooks.visualization.ui.ProgressStatus {
  object Queued : JupyterProgressStatus()
  object Running : JupyterProgressStatus()
  class Finished(val status: JupyterExecutionStatus, val time: ZonedDateTime) : JupyterProgressStatus()
}

/** The run progress of every cell of the project's notebooks, which the cells' inlays show. */
@Service(Service.Level.PROJECT)
class JupyterInlayProgressStatusManager(private val project: Project) {
  private val statuses = ConcurrentHashMap<NotebookIntervalPointer, JupyterProgressStatus>()

  fun getProgressStatus(cellPointer: NotebookIntervalPointer): JupyterProgressStatus? = statuses[cellPointer]

  @Suppress("UNUSED_PARAMETER")
  fun executionSubmitted(cellPointer: NotebookIntervalPointer, file: BackedNotebookVirtualFile) {
    statuses[cellPointer] = JupyterProgressStatus.Queued
  }

  @Suppress("UNUSED_PARAMETER")
  fun executionStarted(cellPointer: NotebookIntervalPointer, file: BackedNotebookVirtualFile) {
    statuses[cellPointer] = JupyterProgressStatus.Running
  }

  @Suppress("UNUSED_PARAMETER")
  fun outputAdded(cellPointer: NotebookIntervalPointer, session: JupyterNotebookSession) {
    statuses.putIfAbsent(cellPointer, JupyterProgressStatus.Running)
  }

  fun executionStopped(cellPointer: NotebookIntervalPointer, file: BackedNotebookVirtualFile, status: JupyterExecutionStatus, time: ZonedDateTime) {
    statuses[cellPointer] = JupyterProgressStatus.Finished(status, time)
    cellPointer.get()?.let { file.notebook.getCellOrNull(it.ordinal) }?.let {
      it.executing = false
      it.executionEndTime = time
    }
  }

  /** Forgets the run states of a closed editor's cells. */
  fun disposeEditor(editor: com.intellij.openapi.editor.Editor) {
    com.intellij.notebooks.visualization.NotebookIntervalPointerFactory.getOrNull(editor)?.let { factory ->
      statuses.keys.removeIf { pointer -> (0 until com.intellij.notebooks.visualization.NotebookCellLines.get(editor).intervals.size).any { factory.getForOrdinalIfExists(it) == pointer } }
    }
  }

  override fun toString(): String = "JupyterInlayProgressStatusManager(${project.name})"

  companion object {
    fun getInstance(project: Project): JupyterInlayProgressStatusManager = project.getService(JupyterInlayProgressStatusManager::class.java)
  }
}
