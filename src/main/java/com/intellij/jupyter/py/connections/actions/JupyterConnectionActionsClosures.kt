package com.intellij.jupyter.py.connections.actions

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterRuntimeService
import com.intellij.jupyter.core.jupyter.nbformat.JupyterKernelSpec
import com.intellij.jupyter.core.jupyter.notification.JupyterNotification
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.CoroutineScope

/**
 * Switches the notebook to the chosen kernel: the old runtime is cleared, the notebook keeps the new
 * kernel spec and a session is started with it on the notebook's server (managed or configured);
 * a failure is shown to the user.
 */
internal class JupyterKernelManagementActionGetChildrenClosure1x1x1(
  private val runtimeService: JupyterRuntimeService,
  private val virtualFile: BackedNotebookVirtualFile,
  private val kernelSpec: JupyterKernelSpec,
  private val project: Project,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    try {
      // Waits until the old runtime is cleared, so the new session cannot reuse it.
      runtimeService.clearRuntime(virtualFile.file).await()
      // Set before the session starts, so the session uses the new kernel.
      virtualFile.notebook.kernelSpec = kernelSpec
      runtimeService.getOrCreateSession(virtualFile)
    }
    catch (e: Throwable) {
      JupyterNotification.displayAndLogError(project, e)
    }
  }
}

/**
 * After the user picked another server for the notebook: its runtime is cleared and, when the notebook
 * is open, a session is started on the new server; a failure is shown to the user.
 */
internal class JupyterServerChooserActionCreatePopupActionGroupSelectConnectionActionsClosure1x1x1(
  private val project: Project,
  private val virtualFile: VirtualFile,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    val runtimeService = JupyterRuntimeService.getInstance(project)
    try {
      // Waits for the clear before a new session is started.
      runtimeService.clearRuntime(virtualFile).await()
      // A file that is not backed by a notebook is only cleared; no session is started for it.
      BackedNotebookVirtualFile.takeIfBacked(virtualFile)?.let { runtimeService.getOrCreateSession(it) }
    }
    catch (e: Throwable) {
      JupyterNotification.displayAndLogError(project, e)
    }
  }
}
