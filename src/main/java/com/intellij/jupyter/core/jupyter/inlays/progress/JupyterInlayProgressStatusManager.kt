/*
 * Keeps, per project, the progress status that each notebook cell's inlay shows, keyed by the
 * cell's interval pointer. Callers report a run's stages in order: submitted (queued), started
 * (running) and stopped (ok, error or cancelled). An output marks a cell running only when no
 * status is stored yet. Stopping also clears the notebook cell's executing flag and records its
 * end time. Closing an editor drops the entries for that editor's pointers.
 */
package com.intellij.jupyter.core.jupyter.inlays.progress

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionStatus
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.notebooks.visualization.ui.ProgressStatus
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import java.time.ZonedDateTime
import java.util.concurrent.ConcurrentHashMap

/** The run progress of every cell of the project's notebooks, which the cells' inlays show. */
@Service(Service.Level.PROJECT)
class JupyterInlayProgressStatusManager(private val project: Project) {
  /**
   * A concurrent map, so reads and updates from different threads need no extra locking.
   */
  private val statuses = ConcurrentHashMap<NotebookIntervalPointer, ProgressStatus>()

  /**
   * Null when no run of the cell has been reported, or after disposeEditor removed it.
   */
  fun getProgressStatus(cellPointer: NotebookIntervalPointer): ProgressStatus? = statuses[cellPointer]

  @Suppress("UNUSED_PARAMETER")
  fun executionSubmitted(cellPointer: NotebookIntervalPointer, file: BackedNotebookVirtualFile) {
    statuses[cellPointer] = ProgressStatus.QUEUED
  }

  @Suppress("UNUSED_PARAMETER")
  fun executionStarted(cellPointer: NotebookIntervalPointer, file: BackedNotebookVirtualFile) {
    statuses[cellPointer] = ProgressStatus.RUNNING
  }

  @Suppress("UNUSED_PARAMETER")
  fun outputAdded(cellPointer: NotebookIntervalPointer, session: JupyterNotebookSession) {
    // putIfAbsent keeps any stored status, so a late output never turns a queued or stopped cell
    // back to running.
    statuses.putIfAbsent(cellPointer, ProgressStatus.RUNNING)
  }

  fun executionStopped(cellPointer: NotebookIntervalPointer, file: BackedNotebookVirtualFile, status: JupyterExecutionStatus, time: ZonedDateTime) {
    // ABORTED is shown as CANCELLED.
    statuses[cellPointer] = when (status) {
      JupyterExecutionStatus.OK -> ProgressStatus.STOPPED_OK
      JupyterExecutionStatus.ERROR -> ProgressStatus.STOPPED_ERROR
      JupyterExecutionStatus.ABORTED -> ProgressStatus.CANCELLED
    }
    // If the pointer no longer resolves, or its ordinal has no notebook cell, only the inlay
    // status changes.
    cellPointer.get()?.let { file.notebook.getCellOrNull(it.ordinal) }?.let {
      it.executing = false
      it.executionEndTime = time
    }
  }

  /** Forgets the run states of a closed editor's cells. */
  fun disposeEditor(editor: com.intellij.openapi.editor.Editor) {
    // A stored pointer is removed when it equals the factory's existing pointer for any current
    // ordinal of the editor. With 3 cells, ordinals 0, 1 and 2 are checked. Without a factory,
    // nothing is removed.
    com.intellij.notebooks.visualization.NotebookIntervalPointerFactory.getOrNull(editor)?.let { factory ->
      statuses.keys.removeIf { pointer -> (0 until com.intellij.notebooks.visualization.NotebookCellLines.get(editor).intervals.size).any { factory.getForOrdinalIfExists(it) == pointer } }
    }
  }

  override fun toString(): String = "JupyterInlayProgressStatusManager(${project.name})"

  companion object {
    /**
     * One instance per project, taken from the project's services.
     */
    fun getInstance(project: Project): JupyterInlayProgressStatusManager = project.getService(JupyterInlayProgressStatusManager::class.java)
  }
}
