// Stand-in for the backend's plug-in model as the thin client calls it: the backend's plug-ins are the folders of
// `-Dplugins.backend.path` (each with META-INF/plugin.xml); installing one is printed and adds it to the backend's list.
package com.intellij.platform.plugins.shared.split

import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.platform.plugins.shared.split.dto.PluginDto
import com.intellij.platform.plugins.shared.split.dto.PluginUpdateDTO
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import java.io.File

class BackendPluginModelApi private constructor() {
  private val installed = mutableListOf<PluginDto>()

  suspend fun getInstalledPlugins(): List<PluginDto> = synchronized(this) {
    if (installed.isEmpty()) {
      System.getProperty("plugins.backend.path")?.let { File(it).listFiles() }.orEmpty().sortedBy { it.name }.mapNotNullTo(installed) { dir ->
        File(dir, "META-INF/plugin.xml").takeIf { it.isFile }?.inputStream()?.use { PluginManagerCore.read(it) }
          ?.let { PluginDto(it.pluginId.idString, it.name, isEnabled = true, isBundled = false) }
      }
    }
    installed.toList()
  }

  suspend fun isInstallOnBackendAllowed(): Boolean = true

  /** Latest versions the backend can install, by plug-in id: the backend stand-in has no repository, so none. */
  suspend fun getUpdates(pluginIds: Set<String>): Map<String, PluginUpdateDTO> = emptyMap()

  fun installPlugins(plugins: List<PluginUpdateDTO>): Deferred<Unit> = synchronized(this) {
    plugins.forEach { println("[backend] installed ${it.pluginId} ${it.version ?: "(latest)"}") }
    installed += plugins.map { PluginDto(it.pluginId, it.pluginId, isEnabled = true, isBundled = false) }
    CompletableDeferred(Unit)
  }

  fun restart() = println("[backend] restarts")

  companion object {
    private val instance = BackendPluginModelApi()
    @JvmStatic fun getInstance(): BackendPluginModelApi = instance
  }
}
