/*
 * Shows the Jupyter connection and kernel status of a Python notebook as a toolbar group and, when
 * clicked, opens a popup for choosing a server config or running kernel and settings actions.
 * update sets the text and icon from, in order, the module, any ongoing SDK creation, the
 * interpreter, the kernel state and the config saved for the file. actionPerformed needs a source
 * component and a module. It offers SDK setup when no interpreter is set, and otherwise shows the
 * popup built by createPopupActionGroup. Picking a different config may ask for confirmation,
 * stores the config for the file, and then starts background work for that project and file.
 */
package com.intellij.jupyter.py.connections.actions

import com.intellij.icons.AllIcons
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.JupyterRemoteBundle
import com.intellij.jupyter.core.jupyter.connections.action.getKernelState
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterExecutionState
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterRuntimeService
import com.intellij.jupyter.core.jupyter.connections.managed.getJupyterManagedServerExecution
import com.intellij.jupyter.core.jupyter.connections.managed.getCurrentKernel
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerFinished
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerPackageInstalling
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerStarted
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerStarting
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerStopped
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterConfiguredServerConfig
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterManagedServerConfig
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterServerConfig
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchBackground
import com.intellij.jupyter.core.jupyter.helper.getNotebookFile
import com.intellij.jupyter.core.jupyter.remote.vfs.JupyterRemoteVirtualFile
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerExecution
import com.intellij.jupyter.py.helper.getPythonSdk
import com.intellij.jupyter.py.helper.getSuggestedModule
import com.intellij.jupyter.py.helper.isPyNotebook
import com.intellij.jupyter.py.utils.JupyterPyBundle
import com.intellij.notebooks.jupyter.core.icons.JupyterCoreIcons
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.util.NlsActions
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.AnimatedIcon
import com.jetbrains.python.sdk.PySdkPopupFactory
import com.jetbrains.python.sdk.configuration.PythonSdkCreationWaiter

import java.awt.Component

import javax.swing.Icon

import org.jetbrains.annotations.Nls

class JupyterServerChooserAction : DefaultActionGroup(),
                                   DumbAware,
                                   ActionRemoteBehaviorSpecification.BackendOnly {
  /**
   * The group is shown with its text in a small font, and isPerformGroup makes a click call
   * actionPerformed rather than expand the children directly.
   */
  init {
    templatePresentation.apply {
      putClientProperty(ActionUtil.SHOW_TEXT_IN_TOOLBAR, true)
      putClientProperty(ActionUtil.USE_SMALL_FONT_IN_TOOLBAR, true)
      isPerformGroup = true
    }
  }

  override fun actionPerformed(e: AnActionEvent) {
    // The popup is anchored under the clicked component, so an event with no component source does
    // nothing.
    val source = e.inputEvent?.source as? Component ?: return
    val module = getSuggestedModule(e.dataContext) ?: return
    val pythonSdk = getPythonSdk(e.dataContext)
    // With no interpreter, the user is offered interpreter setup instead of the server list.
    if (pythonSdk == null) {
      PySdkPopupFactory.createAndShow(module)
      return
    }

    // Null here means the notebook file, its virtual file or the project is missing.
    val actionGroup = createPopupActionGroup(e) ?: return

    JBPopupFactory.getInstance().createActionGroupPopup(
      null,
      actionGroup,
      e.dataContext,
      null,
      true,
      null,
    ).showUnderneathOf(source)
  }

  override fun update(e: AnActionEvent) {
    // Hidden by default. The action becomes visible only when the context is a Python notebook
    // with a project and a backing file.
    e.presentation.isEnabledAndVisible = false
    if (!e.dataContext.isPyNotebook()) return
    val project = e.project ?: return
    val notebookFile = e.getNotebookFile() ?: return
    val file = notebookFile.file ?: return
    e.presentation.isEnabledAndVisible = true

    val module = getSuggestedModule(e.dataContext)
    // Without a module the action stays visible with explanatory text but cannot be clicked.
    if (module == null) {
      e.presentation.text = JupyterRemoteBundle.message("action.JupyterServerChooserAction.text.no.module")
      e.presentation.isEnabled = false
      return
    }
    // While an SDK is being created, the action stays enabled and shows an animated icon instead
    // of the kernel state.
    if (PythonSdkCreationWaiter.isCreatingSdk(module)) {
      e.presentation.text = JupyterPyBundle.message("progress.text.creating.python.sdk.label")
      e.presentation.icon = AnimatedIcon.Default()
      return
    }

    val pythonSdk = getPythonSdk(e.dataContext)
    if (pythonSdk == null) {
      e.presentation.text = JupyterRemoteBundle.message("Jupyter.managed.server.sdk.is.not.selected")
      e.presentation.icon = AllIcons.General.Warning
      return
    }

    // A null state, meaning no running kernel, maps to the stopped icon.
    val kernelState = e.getKernelState()

    e.presentation.icon = kernelState.getIconForKernelState()

    // Falls back to the default config when none was saved for this file.
    val savedSettings = JupyterConnectionSettingsManager.getInstance()
      .getConfigForVirtualFileOrDefault(file, project)

    e.presentation.text = getTextForConfig(savedSettings, e)
  }

  @NlsActions.ActionText
  private fun getTextForConfig(serverConfig: JupyterServerConfig, e: AnActionEvent): @NlsActions.ActionText String = when (serverConfig) {
    is JupyterManagedServerConfig -> {
      val pythonSdk = getPythonSdk(e.dataContext)
                      ?: return JupyterRemoteBundle.message("Jupyter.managed.server.sdk.is.not.selected")

      val managedServerConfiguration = e.getJupyterManagedServerExecution()

      val versionString = pythonSdk.versionString ?: pythonSdk.name
      val pythonSdkName = versionString

      val name =
        if (JupyterConnectionSettingsManager.getInstance().isMoreThanOneManaged()) "${serverConfig.name} ($pythonSdkName)"
        else pythonSdkName

      getManagedServerStatusText(name, managedServerConfiguration)
    }

    is JupyterConfiguredServerConfig -> {
      // Configured (non-managed) servers are labelled by their name alone, with no status.
      serverConfig.name
    }
  }


  /**
   * Runs update on a background thread, so the settings and kernel lookups there do not block the
   * UI thread.
   */
  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }

  private fun createPopupActionGroup(e: AnActionEvent): DefaultActionGroup? {
    val notebookFile = e.getNotebookFile() ?: return null
    val virtualFile = notebookFile.file ?: return null
    val project = e.project ?: return null

    val settingsManager = JupyterConnectionSettingsManager.getInstance()
    val connections =
      if (virtualFile is JupyterRemoteVirtualFile) {
        // Remote files get no connection choices.
        emptyList()
      }
      else {
        settingsManager.getAll()
      }
    val selectedConnection = settingsManager.getConfigForVirtualFileOrDefault(virtualFile, project)

    // Each config becomes one entry, and the config equal to the file's current selection gets a
    // checkmark.
    val selectConnectionActions =
      connections.map { config: JupyterServerConfig ->
        val icon =
          if (config == selectedConnection) {
            AllIcons.Actions.Checked
          }
          else {
            null
          }
        val name = getTextForConfig(config, e)
        DumbAwareAction.create(name, icon) {
          // Re-selecting the current config does nothing: no dialog and no restart work.
          if (config == selectedConnection) return@create
          // A cancelled confirmation leaves the stored config unchanged.
          if (!askUserConfirmation(project, virtualFile, config)) return@create
          settingsManager.setConfigForFile(virtualFile, config)

          // Runs only after the new config has been stored for the file.
          launchBackground(JupyterServerChooserActionCreatePopupActionGroupSelectConnectionActionsClosure1x1x1(project, virtualFile))
        }
      }


    // Actions are looked up by ID. Any ID that resolves to null is dropped by the listOfNotNull
    // calls below.
    val openSettingsAction = ActionManager.getInstance().getAction("OpenJupyterSettingsAction")
    val shutdownNotebookAction = ActionManager.getInstance().getAction("JupyterShutdownNotebookAction")
    val switchKernelAction = ActionManager.getInstance().getAction("JupyterKernelManagementAction")
    val connectToServer = ActionManager.getInstance().getAction("JupyterConnectToServerAction")

    val currentKernel = e.getCurrentKernel()
    // The kernel section is titled with the running kernel's name, or a generic server-actions
    // title when there is no kernel.
    val kernelSectionTitle = currentKernel?.displayName ?: JupyterRemoteBundle.message("separator.server.actions")

    val kernelActions = listOfNotNull(
      Separator.create(kernelSectionTitle),
      connectToServer,
      switchKernelAction,
      shutdownNotebookAction,
    )

    // Popup order is: kernel section, config separator, one entry per connection, a plain
    // separator, then the settings action. For remote files the connection part is empty.
    val actionList = kernelActions +
                     Separator.create(JupyterRemoteBundle.message("separator.config.actions")) +
                     selectConnectionActions +
                     listOfNotNull(
                       Separator.create(),
                       openSettingsAction,
                     )
    return DefaultActionGroup(actionList)
  }

  /**
   * Returns true without a dialog when the file has no runtime or the runtime already uses the
   * chosen config. Otherwise it shows an OK/Cancel dialog naming the runtime's current connection
   * and returns true only for OK.
   */
  private fun askUserConfirmation(project: Project, virtualFile: VirtualFile, config: JupyterServerConfig): Boolean {
    val runtimeService = JupyterRuntimeService.getInstance(project)
    val runtime = runtimeService.getRuntime(virtualFile) ?: return true
    val runtimeConnection = runtime.connectionSettings
    if (config == runtimeConnection) return true
    val isOk = Messages.showOkCancelDialog(
      project,
      JupyterRemoteBundle.message("change.jupyter.config.dialog.confirm.message", runtimeConnection.name),
      JupyterRemoteBundle.message("change.jupyter.config.dialog.confirm.title"),
      Messages.getOkButton(),
      Messages.getCancelButton(),
      Messages.getQuestionIcon()
    ) == Messages.OK
    return isOk
  }

  @Nls
  private fun getManagedServerStatusText(interpreterName: String,
                                         execution: JupyterServerExecution?): String {
    // A missing execution is treated like a stopped or finished server and shows the auto-start
    // text.
    val serverConfigurationState = execution?.state

    val result = when (serverConfigurationState) {
      is JupyterServerStopped, is JupyterServerFinished, null -> JupyterBundle.message("Jupyter.managed.server.auto.start", interpreterName)
      is JupyterServerStarting -> JupyterBundle.message("Jupyter.managed.server.starting", interpreterName)
      is JupyterServerPackageInstalling -> JupyterBundle.message("Jupyter.managed.server.package.installing", interpreterName)
      is JupyterServerStarted -> {
        // Only the started state carries connection parameters, so only the running text includes
        // the server URI.
        val uri = serverConfigurationState.connectionParameters.uri.toString()
        JupyterBundle.message("Jupyter.managed.server.running", interpreterName, uri)
      }
    }
    return result
  }

  /**
   * STARTING and IDLE share the waiting icon. Only BUSY and ERROR have icons of their own.
   */
  private fun JupyterExecutionState?.getIconForKernelState(): Icon {
    val icon = when (this) {
      null -> JupyterCoreIcons.Server.Jupyter_stopped
      JupyterExecutionState.STARTING -> JupyterCoreIcons.Server.Jupyter_waiting
      JupyterExecutionState.BUSY -> JupyterCoreIcons.Server.Jupyter_busy
      JupyterExecutionState.IDLE -> JupyterCoreIcons.Server.Jupyter_waiting
      JupyterExecutionState.ERROR -> JupyterCoreIcons.Server.Jupyter_error
    }
    return icon
  }
}
