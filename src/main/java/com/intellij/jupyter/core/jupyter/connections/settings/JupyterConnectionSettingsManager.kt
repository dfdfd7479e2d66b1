/*
 * Keeps an application-wide registry of Jupyter server configurations keyed by id. The registry is
 * loaded lazily from persisted managed and configured servers, with configured ones merged with
 * their stored secrets. Adding, updating or removing a config writes it through to persistent
 * storage and the secret store, then publishes an event on a message-bus topic. Lookups decide
 * which config a file uses: remote files by authority, then a per-file assignment, then the
 * module's assignment, and finally the default. On an unpaid licence, getAll returns only managed
 * configs and no authorities are reported.
 */
package com.intellij.jupyter.core.jupyter.connections.settings

import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterConfiguredServerConfig
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterManagedServerConfig
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterServerConfig
import com.intellij.jupyter.core.jupyter.connections.settings.listeners.JupyterConnectionSettingsListener
import com.intellij.jupyter.core.jupyter.connections.settings.state.JupyterModuleConfigState
import com.intellij.jupyter.core.jupyter.connections.settings.state.JupyterServerConfigState
import com.intellij.jupyter.core.jupyter.connections.settings.state.JupyterServerSecretState
import com.intellij.jupyter.core.jupyter.connections.settings.state.JupyterVirtualFileConfigState
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchBackground
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchEdt
import com.intellij.jupyter.core.jupyter.remote.vfs.JupyterRemoteVirtualFile
import com.intellij.jupyter.core.premium.JupyterLicence
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.Topic
import org.jetbrains.annotations.VisibleForTesting

@Service(Service.Level.APP)
class JupyterConnectionSettingsManager : Disposable.Default {

  companion object {
    fun getInstance(): JupyterConnectionSettingsManager = service()

    val JUPYTER_CONFIGS_TOPIC: Topic<JupyterConnectionSettingsListener> =
      Topic.create(JupyterConnectionSettingsListener::class.java.canonicalName, JupyterConnectionSettingsListener::class.java)
  }

  /**
   * A synchronous publisher, so listeners run on the calling thread before the publishing method
   * returns.
   */
  private val notifier =  ApplicationManager.getApplication().messageBus.syncPublisher(JUPYTER_CONFIGS_TOPIC)

  private val configStorage get() = JupyterServerConfigState.getInstance()

  private val jupyterFileConfigStorage get() = JupyterVirtualFileConfigState.getInstance()

  /**
   * Built on first access. Because loadManaged substitutes the default when nothing managed is
   * stored, the map starts with at least one managed entry. If a managed and a configured config
   * share an id, associateBy keeps the configured one, which comes later in the list.
   */
  private val settings: MutableMap<String, JupyterServerConfig> by lazy {
    (loadManaged() + loadConfigured()).ifEmpty { listOf(JupyterManagedServerConfig.DEFAULT) }.associateBy { it.id }.toMutableMap()
  }

  init {
    // In unit-test mode the map is instead built on the first call that touches it.
    if (!ApplicationManager.getApplication().isUnitTestMode) {
      // Load the settings in the background so the first access doesn't have to
      launchBackground {
        settings
      }
    }
  }

  /**
   * The subscription lasts until the given disposable is disposed.
   */
  fun addListener(eventListener: JupyterConnectionSettingsListener, disposable: Disposable) {
    ApplicationManager
      .getApplication()
      .messageBus
      .connect(disposable)
      .subscribe(JUPYTER_CONFIGS_TOPIC, eventListener)
  }

  /**
   * The licence is checked on every call, so the result can change without the map changing.
   */
  fun getAll(): List<JupyterServerConfig> =
    if (JupyterLicence.isPaidVersion()) settings.values.toList() else settings.values.filterIsInstance<JupyterManagedServerConfig>()

  fun getConfig(configId: String): JupyterServerConfig? = settings[configId]

  fun addOrUpdateConfig(new: JupyterServerConfig) {
    val old: JupyterServerConfig? = getConfig(new.id)

    // An equal config is a no-op: no storage write, no event and no EDT task.
    if (old == new) return

    if (old != null) {
      // The old entry is removed first so its stored state and secret are dropped before the new
      // one is written.
      removeInternalConfig(old)
      addInternalConfig(new)
      notifier.connectionUpdated(old, new)
    }
    else {
      addInternalConfig(new)
      notifier.connectionAdded(new)
    }

    launchEdt(JupyterConnectionSettingsManagerAddOrUpdateConfigClosure())
  }

  /**
   * Clears module assignments only in the given project's module state, while the file assignment
   * store is cleared for that id as well.
   */
  fun removeConfig(project: Project, config: JupyterServerConfig) {
    removeInternalConfig(config)
    JupyterModuleConfigState.getInstance(project).clearConfig(config.id)
    jupyterFileConfigStorage.clearConfig(config.id)
    notifier.connectionRemoved(config)

    if (!ApplicationManager.getApplication().isUnitTestMode) {
      launchEdt(JupyterConnectionSettingsManagerRemoveConfigClosure(project))
    }
  }

  fun getDefaultConfig(): JupyterServerConfig {
    // Precedence is the entry with the default's id, then any managed config, then any config,
    // then the default constant. For example, if only a configured server "A" is left, A is
    // returned.
    return settings.values.firstOrNull {
      it.id == JupyterManagedServerConfig.DEFAULT.id
    }
           ?: settings.values.firstOrNull {
             it is JupyterManagedServerConfig
           }
           ?: settings.values.firstOrNull()
           ?: JupyterManagedServerConfig.DEFAULT
  }

  @VisibleForTesting
  fun getConfigForModule(project: Project, moduleFilePath: String): JupyterServerConfig {
    val assignedConfig = JupyterModuleConfigState.getInstance(project)
                           .getModuleConfig(moduleFilePath)
                         ?: return getDefaultConfig()
    // A module with no assignment, or one whose assigned id no longer exists in the map, falls
    // back to the default.
    return getConfig(assignedConfig) ?: getDefaultConfig()
  }

  @VisibleForTesting
  fun setConfigForModule(project: Project, modulePath: String, config: JupyterServerConfig) {
    val moduleConfigState = JupyterModuleConfigState.getInstance(project)
    moduleConfigState.registerModuleConfig(modulePath, config.id)
  }

  @Suppress("unused")
  fun removeConfigForModule(project: Project, moduleFilePath: String): JupyterServerConfig {
    val moduleConfigState = JupyterModuleConfigState.getInstance(project)

    // Resolves exactly like getConfigForModule: the assigned config if it still exists, otherwise
    // the default.
    val assignedConfig = moduleConfigState.getModuleConfig(moduleFilePath) ?: return getDefaultConfig()

    return getConfig(assignedConfig) ?: getDefaultConfig()
  }

  fun getConfigForVirtualFileOrDefault(virtualFile: VirtualFile?, project: Project): JupyterServerConfig =
    getConfigForVirtualFile(virtualFile, project) ?: getDefaultConfig()

  fun getConfigForVirtualFile(virtualFile: VirtualFile?, project: Project): JupyterServerConfig? {
    if (virtualFile == null) return null
    // Remote files skip the per-file and module lookups entirely.
    if (virtualFile is JupyterRemoteVirtualFile) return getConnectionSettingsForAuthority(virtualFile.remotePath.authority)

    val cachedConfig = getCachedConfigForVirtualFile(virtualFile)
    if (cachedConfig != null) return cachedConfig

    // A file outside any module yields null, leaving the choice of fallback to the caller.
    val module = ModuleUtilCore.findModuleForFile(virtualFile, project) ?: return null
    return getConfigForModule(project, module.moduleFilePath)
  }

  fun setConfigForFile(file: VirtualFile, config: JupyterServerConfig) = setConfigForFile(file, config.id)

  fun setConfigForFile(file: VirtualFile, configId: String) {
    jupyterFileConfigStorage.registerFileConfig(file, configId)
  }

  fun removeConfigForFile(file: VirtualFile) {
    jupyterFileConfigStorage.removeFileConfig(file)
  }

  fun getKnownAuthorities(): Collection<String> =
    if (!JupyterLicence.isPaidVersion()) emptyList()
    else configStorage.getAllConfigured().mapNotNull { it.authority }

  fun getConnectionSettingsForAuthority(authority: String): JupyterConfiguredServerConfig? =
    settings.values.firstOrNull { it.authority == authority } as? JupyterConfiguredServerConfig

  private fun getCachedConfigForVirtualFile(virtualFile: VirtualFile): JupyterServerConfig? {
    val fileConfig = jupyterFileConfigStorage.getFileConfig(virtualFile) ?: return null
    val config = getConfig(fileConfig)

    // A file assigned to the default config returns null so the module lookup still applies. For
    // example, if the file is set to the default and its module to X, getConfigForVirtualFile
    // returns X.
    return if (config != null && config != getDefaultConfig()) config else null
  }

  private fun addInternalConfig(config: JupyterServerConfig) {
    // Persists the config before putting it in the map. Only configured servers get their secrets
    // saved.
    when (config) {
      is JupyterConfiguredServerConfig -> {
        configStorage.addConfigured(config)
        JupyterServerSecretState.saveConfiguredSettings(config)
      }
      is JupyterManagedServerConfig -> configStorage.addManaged(config)
    }
    settings[config.id] = config
  }

  private fun removeInternalConfig(config: JupyterServerConfig) {
    settings.remove(config.id)
    // Secret removal is called for every config type, not only configured ones.
    JupyterServerSecretState.removeConfiguredSecret(config)

    when (config) {
      is JupyterConfiguredServerConfig -> configStorage.removeConfigured(config)
      is JupyterManagedServerConfig -> configStorage.removeManaged(config)
    }
  }

  private fun loadManaged(): List<JupyterManagedServerConfig> =
    configStorage.getAllManaged().ifEmpty { listOf(JupyterManagedServerConfig.DEFAULT) }

  private fun loadConfigured(): List<JupyterConfiguredServerConfig> =
    configStorage.getAllConfigured().map { JupyterServerSecretState.getUpdateConfiguredSettings(it) }

  fun isMigrated(): Boolean = configStorage.isMigrated

  fun setIsMigrated() {
    configStorage.isMigrated  = true
  }

  /**
   * Counts managed configs in persistent storage, reached through the service instance rather than
   * the in-memory map.
   */
  fun isMoreThanOneManaged(): Boolean = getInstance().configStorage.managedSize >= 2
}
