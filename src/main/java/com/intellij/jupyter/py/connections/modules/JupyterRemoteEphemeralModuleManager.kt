/*
 * Creates one non-persistent module per remote Jupyter server authority, giving remote notebook
 * files a content root, a source folder and a Python SDK. Modules are built in an EDT write
 * action, and each is kept in a list that drops it again when the module is disposed. A listener
 * on the application bus reacts when a remote's authority changes by dropping the old authority's
 * list and scheduling EDT work for each of its modules. In unit test mode nothing is created.
 */
package com.intellij.jupyter.py.connections.modules

import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterConfiguredServerConfig
import com.intellij.jupyter.core.jupyter.connections.settings.listeners.JupyterRemoteServersSettingsListener
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchEdt
import com.intellij.jupyter.core.jupyter.remote.vfs.JupyterRemoteVirtualFile
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.edtWriteAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.Service.Level.PROJECT
import com.intellij.openapi.components.service
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.module.ModuleTypeManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.roots.ModifiableRootModel
import com.intellij.openapi.util.Disposer
import com.jetbrains.python.sdk.getPythonSdk
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import java.util.HashMap

@Service(PROJECT)
class JupyterRemoteEphemeralModuleManager(val project: Project): Disposable {
  companion object {
    @JvmStatic
    fun getInstance(project: Project): JupyterRemoteEphemeralModuleManager = project.service()

    /**
     * For the authority host:8888 this gives jupyter-remote-host:8888. This name is what decides
     * whether a module for a server already exists.
     */
    private fun moduleName(remoteAuthority: String): String {
      return "jupyter-remote-$remoteAuthority"
    }
  }

  internal val mutex = Mutex()

  /**
   * Maps each authority to the modules created for it. An entry is removed when its authority
   * changes.
   */
  internal val registeredModulesByAuthority = HashMap<String, MutableList<Module>>()

  private val knownRemoteServerListener = object : JupyterRemoteServersSettingsListener {
    override fun remoteChanged(old: JupyterConfiguredServerConfig?, config: JupyterConfiguredServerConfig?) {
      val newAuthority = config?.authority
      val oldAuthority = old?.authority

      // Edits that keep the same authority leave modules untouched, and so does the case where
      // both sides are null.
      if (newAuthority == oldAuthority) {
        return
      }

      // Nothing is done when there was no old authority or no modules were recorded for it.
      val modulesToRefresh = oldAuthority?.let{ registeredModulesByAuthority.remove(it) } ?: return

      // Loops over a snapshot, so the loop is unaffected if the list changes while work is being
      // scheduled.
      for (module in modulesToRefresh.toList()) {
        launchEdt(JupyterRemoteEphemeralModuleManagerKnownRemoteServerListenerRemoteChangedClosure1x1x1(module))
      }
    }

  }

  init {
    ApplicationManager.getApplication().messageBus.connect(this).subscribe(
      JupyterConnectionSettingsManager.JUPYTER_CONFIGS_TOPIC,
      knownRemoteServerListener,
    )
  }

  override fun dispose() {

  }

  suspend fun ensureModuleInitialized(file: JupyterRemoteVirtualFile) {
    if (ApplicationManager.getApplication().isUnitTestMode) {
      return
    }
    // createModule switches to the EDT for its own write action, so this work can start on the
    // default dispatcher.
    withContext(Dispatchers.Default, JupyterRemoteEphemeralModuleManagerEnsureModuleInitializedClosure2(file, this))
  }

  internal suspend fun ensureModuleInitialized(
    project: Project,
    remoteFile: JupyterRemoteVirtualFile,
    moduleList: MutableList<Module>,
  ) {
    val authority = remoteFile.remotePath.authority

    val moduleName = moduleName(authority)

    val moduleManager = ModuleManager.getInstance(project)
    // A second file from the same server finds the existing module and adds nothing to the list.
    if (moduleManager.findModuleByName(moduleName) != null) {
      return
    }

    val module = createModule(project, moduleName, remoteFile)
    // Whatever path disposes the module, it then drops out of the list.
    Disposer.register(module) {
      moduleList.remove(module)
    }
    moduleList.add(module)
  }

  internal suspend fun createModule(project: Project, moduleName: String, remoteFile: JupyterRemoteVirtualFile): Module = edtWriteAction {
    val moduleManager = ModuleManager.getInstance(project)
    val moduleType = ModuleTypeManager.getInstance().defaultModuleType
    // A non-persistent module is not saved with the project.
    val module = moduleManager.newNonPersistentModule(moduleName, moduleType.id)
    val moduleModifiableModel = ProjectUtil.getRootManager(module).modifiableModel

    initializeNewModule(moduleModifiableModel, remoteFile)

    module
  }

  private fun initializeNewModule(
    moduleModifiableModel: ModifiableRootModel,
    virtualFile: JupyterRemoteVirtualFile,
  ) {
    val url = "jupyter-remote://${virtualFile.path}"
    val realFileToUse = "file://${virtualFile.localFilePath.toAbsolutePath()}"
    val contentEntry = moduleModifiableModel.addContentEntry(url)
    contentEntry.addSourceFolder(url, false)

    val sdk = getPythonSdk(project)

    // The new module inherits the project SDK when the project has a Python SDK. It also inherits
    // when no module has one, so an explicit SDK is set only in the fallback case.
    if (sdk == null) {
      // Fall back to the first Python SDK found among the project's modules
      val anySdk = ProjectUtil.getModules(project).firstNotNullOfOrNull { getPythonSdk(it) }
      if (anySdk != null) {
        moduleModifiableModel.setSdk(anySdk)
      } else {
        moduleModifiableModel.inheritSdk()
      }
    } else {
      moduleModifiableModel.inheritSdk()
    }

    // Commit applies the content entry and the SDK choice within the write action opened by
    // createModule.
    moduleModifiableModel.commit()
  }

  private fun disposeRegisteredModules() {
    for (modulesList in registeredModulesByAuthority.values) {
      // Iterates a copy, because disposing a module can remove it from its list through the
      // callback registered in ensureModuleInitialized.
      for (module in modulesList.toList()) {
        ModuleManager.getInstance(module.project).disposeModule(module)
      }
    }

    registeredModulesByAuthority.clear()
  }
}
