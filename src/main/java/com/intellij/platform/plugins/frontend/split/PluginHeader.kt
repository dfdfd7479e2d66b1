package com.intellij.platform.plugins.frontend.split

import com.intellij.ide.plugins.IdeaPluginDescriptor
import com.intellij.platform.plugins.shared.split.dto.PluginDto

/**
 * One plugin of a plugin set, as either side describes it.
 */
interface PluginHeader {
  val pluginId: String
  val name: String
}

/** A plugin of this client process. */
class LocalPluginHeader(val descriptor: IdeaPluginDescriptor) : PluginHeader {
  override val pluginId: String get() = descriptor.pluginId.idString
  override val name: String get() = descriptor.name
}

/** A plugin installed on the backend. */
class BackendPluginHeader(val dto: PluginDto) : PluginHeader {
  override val pluginId: String get() = dto.pluginId
  override val name: String get() = dto.name
}

/**
 * The backend's plugins as it reported them; the backend sends no icons, so none is shown.
 */
internal class BackendPluginSetSnapshot(private val plugins: List<PluginDto>) : PluginSetSnapshot {
  private val headers = plugins.map { BackendPluginHeader(it) }

  override fun getPlugins(): List<PluginHeader> = headers
  /**
   * Only a BackendPluginHeader may be passed here; any other header throws a ClassCastException.
   */
  override fun isLoaded(plugin: PluginHeader): Boolean = (plugin as BackendPluginHeader).dto.isEnabled
  /**
   * The backend reports no state per module, so a module counts as loaded whenever its plugin is
   * enabled.
   */
  override fun isLoaded(plugin: PluginHeader, moduleId: String): Boolean = isLoaded(plugin)
  /**
   * Backend plugins are never treated as UI-only.
   */
  override fun isUIOnlyPlugin(plugin: PluginHeader): Boolean = false
  override fun isBundled(plugin: PluginHeader): Boolean = (plugin as BackendPluginHeader).dto.isBundled
  override suspend fun loadIcon(plugin: PluginHeader, disabled: Boolean): javax.swing.Icon? = null
}
