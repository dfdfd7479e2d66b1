/*
 * Holds server configs in memory: managed and configured configs by id in insertion order, the
 * secrets of configured servers in a separate store, and which config each module and notebook
 * file uses. A configured config loses its token and password when it is stored, so callers merge
 * them back through getUpdateConfiguredSettings. The module and file maps hold only config ids,
 * and clearConfig drops every mapping to a given config.
 */
package com.intellij.jupyter.core.jupyter.connections.settings.state

import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterConfiguredServerConfig
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterManagedServerConfig
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterServerConfig
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.ConcurrentHashMap

/** The stored server configs; configured ones are kept without their secrets. */
@Service(Service.Level.APP)
class JupyterServerConfigState {
  /**
   * These are plain LinkedHashMaps, so every access goes through synchronized(this); re-adding an
   * id replaces the config but keeps its old position.
   */
  private val managed = LinkedHashMap<String, JupyterManagedServerConfig>()
  private val configured = LinkedHashMap<String, JupyterConfiguredServerConfig>()
  var isMigrated: Boolean = false
  val managedSize: Int get() = synchronized(this) { managed.size }

  /**
   * Returns copies, so callers can iterate while the configs change.
   */
  fun getAllManaged(): List<JupyterManagedServerConfig> = synchronized(this) { managed.values.toList() }
  fun getAllConfigured(): List<JupyterConfiguredServerConfig> = synchronized(this) { configured.values.toList() }
  fun addManaged(config: JupyterManagedServerConfig) = synchronized(this) { managed[config.id] = config }
  fun removeManaged(config: JupyterManagedServerConfig) = synchronized(this) { managed.remove(config.id) }
  fun addConfigured(config: JupyterConfiguredServerConfig) = synchronized(this) {
    // Token and password are blanked here; the config regains them only if saveConfiguredSettings
    // stored them.
    configured[config.id] = config.copy(token = "", password = "")
  }
  fun removeConfigured(config: JupyterConfiguredServerConfig) = synchronized(this) { configured.remove(config.id) }

  companion object {
    fun getInstance(): JupyterServerConfigState = service()
  }
}

/** The secrets (token, password) of configured servers, kept apart from the configs. */
object JupyterServerSecretState {
  private val secrets = ConcurrentHashMap<String, Pair<String, String>>()

  fun saveConfiguredSettings(config: JupyterConfiguredServerConfig) {
    // Stored as a token and password pair under the config id; a later save for the same id
    // overwrites it.
    secrets[config.id] = config.token to config.password
  }

  fun removeConfiguredSecret(config: JupyterServerConfig) {
    secrets.remove(config.id)
  }

  fun getUpdateConfiguredSettings(config: JupyterConfiguredServerConfig): JupyterConfiguredServerConfig =
    secrets[config.id]?.let { (token, password) -> config.copy(token = token, password = password) } ?: config
}

/** Which server config each module of a project uses, by module file path. */
@Service(Service.Level.PROJECT)
class JupyterModuleConfigState {
  private val configs = ConcurrentHashMap<String, String>()

  fun getModuleConfig(moduleFilePath: String): String? = configs[moduleFilePath]
  fun registerModuleConfig(moduleFilePath: String, configId: String) {
    configs[moduleFilePath] = configId
  }
  fun clearConfig(configId: String) {
    // Removes every module that points to this config id, not only the first.
    configs.values.removeIf { it == configId }
  }

  companion object {
    fun getInstance(project: Project): JupyterModuleConfigState = project.getService(JupyterModuleConfigState::class.java)
  }
}

/** Which server config each notebook file uses, by file URL. */
@Service(Service.Level.APP)
class JupyterVirtualFileConfigState {
  private val configs = ConcurrentHashMap<String, String>()

  /**
   * Keyed by URL, so a moved or renamed file has no config until it is registered again.
   */
  fun getFileConfig(file: VirtualFile): String? = configs[file.url]
  fun registerFileConfig(file: VirtualFile, configId: String) {
    configs[file.url] = configId
  }
  fun removeFileConfig(file: VirtualFile) {
    configs.remove(file.url)
  }
  fun clearConfig(configId: String) {
    configs.values.removeIf { it == configId }
  }

  companion object {
    fun getInstance(): JupyterVirtualFileConfigState = service()
  }
}
