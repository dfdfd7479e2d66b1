/*
 * Declares callbacks for a notebook cell's execution lifecycle: submission, start with its start
 * time, stop with a Jupyter status and end time, a status reset, and execution against the
 * notebook model. Every method has an empty default body, so an implementer overrides only the
 * events it cares about.
 */
package com.intellij.jupyter.core.jupyter.actions

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionStatus
import com.intellij.jupyter.core.jupyter.nbformat.JupyterEventListener
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import java.time.ZonedDateTime

interface CellExecutionListener : JupyterEventListener {
  /**
   * The suppression is needed because the empty default bodies never read their parameters.
   */
  @Suppress("UNUSED_PARAMETER")
  fun cellExecuted(notebook: JupyterNotebook, cell: NotebookIntervalPointer) {}

  @Suppress("UNUSED_PARAMETER")
  fun executionSubmitted(cellPointer: NotebookIntervalPointer, notebook: BackedNotebookVirtualFile) {}

  @Suppress("UNUSED_PARAMETER")
  fun executionStarted(cellPointer: NotebookIntervalPointer, notebook: BackedNotebookVirtualFile, startTime: ZonedDateTime) {}

  @Suppress("UNUSED_PARAMETER")
  fun executionStopped(
    cellPointer: NotebookIntervalPointer,
    notebook: BackedNotebookVirtualFile,
    jupyterStatus: JupyterExecutionStatus,
    endTime: ZonedDateTime,
  ) {}

  @Suppress("UNUSED_PARAMETER")
  fun executionStatusReset(cellPointer: NotebookIntervalPointer, notebook: BackedNotebookVirtualFile) {}
}
