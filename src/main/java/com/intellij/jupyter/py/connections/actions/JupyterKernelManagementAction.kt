/*
 * Builds a menu group that switches the kernel of a Python notebook. update shows the group only
 * when the current kernel plus the server's kernels give more than one distinct spec. getChildren
 * makes one action per server kernel and marks the one whose name matches the running session's
 * kernel. Picking a different kernel asks the user to confirm. It then starts background work with
 * the runtime service, notebook file, chosen kernel and project.
 */
package com.intellij.jupyter.py.connections.actions

import com.intellij.icons.AllIcons
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.JupyterRemoteBundle
import com.intellij.jupyter.core.jupyter.connections.action.getJupyterNotebookRuntimeSettings
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterNotebookRuntimeSettingsWithSession
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterRuntimeService
import com.intellij.jupyter.core.jupyter.connections.server.JupyterServerUtils
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchBackground
import com.intellij.jupyter.core.jupyter.helper.getNotebookFile
import com.intellij.jupyter.core.jupyter.nbformat.JupyterKernelSpec
import com.intellij.jupyter.py.psi.JupyterPyDialect
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages

internal class JupyterKernelManagementAction :
  DefaultActionGroup(),
  DumbAware,
  ActionRemoteBehaviorSpecification.BackendOnly {

  init {
    // Keeps the group enabled even with no children, so that visibility depends only on update.
    this.templatePresentation.isDisableGroupIfEmpty = false
  }

  override fun getChildren(e: AnActionEvent?): Array<AnAction> {
    // A missing event, project or notebook file gives an empty menu.
    if (e == null) return emptyArray()
    val project = e.project ?: return emptyArray()
    val virtualFile = (e.getNotebookFile() ?: return emptyArray())
    val runtimeService = JupyterRuntimeService.getInstance(project)
    val session = runtimeService.getSession(virtualFile.file)
    // With no session there is no selected spec, so no entry gets a check mark.
    val selectedKernelSpec = session?.kernelSpec
    val jupyterServer = JupyterServerUtils.getJupyterServer(project, virtualFile.file)
    // If no server is found, the list is empty and the menu has no entries.
    val availableKernels = jupyterServer?.kernels ?: emptyList()
    return availableKernels.map { kernelSpec ->
      val icon = if (selectedKernelSpec?.name == kernelSpec.name) {
        AllIcons.Actions.Checked
      }
      else {
        null
      }
      // Each entry keeps the selected spec as it was when the menu was built.
      DumbAwareAction.create(kernelSpec.displayName, icon) {
        selectKernel(selectedKernelSpec, kernelSpec, project, runtimeService, virtualFile, it)
      }
    }.toTypedArray()
  }

  override fun update(e: AnActionEvent) {
    e.presentation.text = JupyterRemoteBundle.message("action.JupyterKernelManagementAction.text")
    e.presentation.description = JupyterRemoteBundle.message("action.JupyterKernelManagementAction.description")
    // Hidden by default, so each early return below leaves the group hidden.
    e.presentation.isEnabledAndVisible = false

    val virtualFile = e.getNotebookFile() ?: return
    val project = e.project ?: return
    val language = virtualFile.notebook.language
    // Only the Python dialect gets kernel switching.
    if (language != JupyterPyDialect) return

    val settingsAndSession = e.getJupyterNotebookRuntimeSettings()
    // The running session's kernel spec wins; the spec stored in the notebook is used only when
    // there is no session.
    val currentKernel = (settingsAndSession as? JupyterNotebookRuntimeSettingsWithSession)?.session?.kernelSpec
                        ?: virtualFile.notebook.kernelSpec
    val jupyterServer = JupyterServerUtils.getJupyterServer(project, virtualFile.file)
    val availableKernels = jupyterServer?.kernels ?: emptyList()
    // For example, server kernels [A, B] plus current A give [A, B], size 2, so the group is
    // visible. Server kernels [A] plus current A give [A], and an empty server list plus current C
    // gives [C]; both have size 1, so the group stays hidden.
    val allKernels = availableKernels.plus(currentKernel).distinct()
    e.presentation.isEnabledAndVisible = allKernels.size > 1
  }

  /**
   * Runs update and getChildren off the UI thread. They only look up services, sessions and
   * servers.
   */
  override fun getActionUpdateThread() = ActionUpdateThread.BGT

  private fun selectKernel(selectedKernelSpec: JupyterKernelSpec?, kernelSpec: JupyterKernelSpec, project: Project, runtimeService: JupyterRuntimeService, virtualFile: BackedNotebookVirtualFile, it: AnActionEvent) {
    // Choosing the kernel that is already selected, by name, does nothing and shows no dialog.
    if (selectedKernelSpec?.name == kernelSpec.name) {
      return
    }

    val isOk = Messages.showOkCancelDialog(project,
                                           JupyterRemoteBundle.message("change.jupyter.kernel.dialog.confirm.message",
                                                                       kernelSpec.name),
                                           JupyterRemoteBundle.message("change.jupyter.kernel.dialog.confirm.title"),
                                           Messages.getOkButton(),
                                           Messages.getCancelButton(),
                                           Messages.getQuestionIcon()) == Messages.OK
    // Cancelling leaves the session and kernel as they are.
    if (!isOk) return
    // The kernel change happens in the background, with the confirmed spec passed on.
    launchBackground(JupyterKernelManagementActionGetChildrenClosure1x1x1(runtimeService, virtualFile, kernelSpec, project))
  }
}
