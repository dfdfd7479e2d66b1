package com.intellij.jupyter.core.jupyter.actions.utils

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.debugger.common.JupyterDebugSessionManager
import com.intellij.jupyter.core.jupyter.debugger.common.JupyterSessionPath
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages

/** Whether a notebook's kernel is run under the debugger (while a debug session of it is on). */
object JupyterDebugger {
  /**
   * Any debug session whose session path is this notebook's counts, whoever started it.
   */
  fun isUnderDebugger(project: Project, file: BackedNotebookVirtualFile): Boolean =
    JupyterDebugSessionManager.getInstance(project).isSessionUnderDebug(JupyterSessionPath(file))

  /** Tells the user when the notebook is under the debugger already; true then. */
  fun showWarningIfUnderDebugger(project: Project, file: BackedNotebookVirtualFile): Boolean {
    // Returns false without showing anything, so callers go on only when this is false.
    if (!isUnderDebugger(project, file)) return false
    // The message names the notebook's file.
    Messages.showWarningDialog(project, JupyterBundle.message("Jupyter.debugger.already.running", file.file.name), JupyterBundle.message("Jupyter.debugger.title"))
    return true
  }
}
