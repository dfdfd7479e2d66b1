/*
 * Keeps each notebook editor cell's shown execution status in step with kernel execution events.
 * On construction it subscribes to the notebook's cell execution listeners. Each event (executed,
 * submitted, started, stopped or reset) resolves the pointer to its EditorCell through the inlay
 * manager and rebuilds an ExecutionStatus. The status is built from the project-wide progress
 * status and the Jupyter cell's execution count and start and end times. onCellCreated runs the
 * same recalculation for newly created cells.
 */
package com.intellij.jupyter.core.jupyter.editor.providers.execution

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.editor.utils.getJupyterCell
import com.intellij.jupyter.core.jupyter.actions.CellExecutionListener
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionStatus
import com.intellij.jupyter.core.jupyter.helper.getNotebookOrNull
import com.intellij.jupyter.core.jupyter.inlays.progress.JupyterInlayProgressStatusManager
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.notebooks.visualization.EditorNotebookExtension
import com.intellij.notebooks.visualization.NotebookCellInlayManager
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.notebooks.visualization.ui.EditorCell
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import java.time.ZonedDateTime

class NotebookEditorCellExecutionDetector(private val manager: NotebookCellInlayManager)
  : EditorNotebookExtension, Disposable.Default {
  private val editor: EditorImpl = manager.editor
  /**
   * Requires the editor to belong to a project; a null project throws during construction.
   */
  private val project: Project = editor.project!!

  init {
    // Requires a notebook attached to the editor, and passing this as the parent disposable
    // unsubscribes the listener when the detector is disposed.
    editor.getNotebookOrNull()!!.listeners.cellExecutionListeners.addListener(object: CellExecutionListener {
      override fun cellExecuted(notebook: JupyterNotebook, cell: NotebookIntervalPointer) {
        updateInterval(cell)
      }

      override fun executionSubmitted(cellPointer: NotebookIntervalPointer, notebook: BackedNotebookVirtualFile) = updateInterval(cellPointer)

      override fun executionStarted(cellPointer: NotebookIntervalPointer,
                                    notebook: BackedNotebookVirtualFile,
                                    startTime: ZonedDateTime) = updateInterval(cellPointer)

      override fun executionStopped(cellPointer: NotebookIntervalPointer,
                                    notebook: BackedNotebookVirtualFile,
                                    jupyterStatus: JupyterExecutionStatus,
                                    endTime: ZonedDateTime) = updateInterval(cellPointer)

      override fun executionStatusReset(cellPointer: NotebookIntervalPointer, notebook: BackedNotebookVirtualFile) = updateInterval(cellPointer)
    }, this)
  }

  fun onCellCreated(cell: EditorCell) {
    recalculateStatus(cell)
  }

  private fun recalculateStatus(cell: EditorCell) {
    // Cells with no backing Jupyter cell are skipped and keep whatever status they already had.
    val jupyterCell = cell.getJupyterCell() ?: return

    val executionStatusPeerManager = JupyterInlayProgressStatusManager.getInstance(project)
    val progressStatus = executionStatusPeerManager.getProgressStatus(cell.intervalPointer)
    val executionStartTime = jupyterCell.executionStartTime
    val executionEndTime = jupyterCell.executionEndTime
    val executionCount = jupyterCell.executionCount
    // Progress comes from the project-level manager keyed by interval pointer, while count and
    // times come from the cell's own data, so both sources are read afresh on every event.
    val status = EditorCell.ExecutionStatus(progressStatus, executionCount, executionStartTime, executionEndTime)
    // Replaces the whole status object in one set call rather than changing its fields one by one.
    cell.executionStatus.set(status)
  }


  private fun updateInterval(cellPointer: NotebookIntervalPointer) {
    // The pointer is resolved to the current EditorCell on each event instead of caching cells.
    val cell = manager.getCell(cellPointer)
    recalculateStatus(cell)
  }

  companion object {
    fun install(manager: NotebookCellInlayManager) {
      NotebookEditorCellExecutionDetector(manager).also {
        // With the manager as parent, disposing the manager disposes the detector and, through it,
        // the execution listener.
        Disposer.register(manager, it)
      }
    }
  }
}
