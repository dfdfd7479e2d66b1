package com.intellij.jupyter.core.jupyter.actions.utils

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key

/** Whether a notebook's kernel is run under the debugger (set by the debugger while it is attached). */
object JupyterDebugger {
  val UNDER_DEBUGGER_KEY: Key<Boolean> = Key.create("jupyter.under.debugger")

  @Suppress("UNUSED_PARAMETER")
  fun isUnderDebugger(project: Project, file: BackedNotebookVirtualFile): Boolean = file.file.getUserData(UNDER_DEBUGGER_KEY) == true
}
