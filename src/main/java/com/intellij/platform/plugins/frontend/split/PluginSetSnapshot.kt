/*
 * Read-only view of a plugin set: it lists plugin headers, reports loaded, bundled and UI-only
 * status, and loads icons in a suspending call.
 */
package com.intellij.platform.plugins.frontend.split

import javax.swing.Icon

interface PluginSetSnapshot {
  fun getPlugins(): List<PluginHeader>
  fun isLoaded(plugin: PluginHeader): Boolean
  fun isLoaded(plugin: PluginHeader, moduleId: String): Boolean
  fun isUIOnlyPlugin(plugin: PluginHeader): Boolean
  fun isBundled(plugin: PluginHeader): Boolean
  suspend fun loadIcon(plugin: PluginHeader, disabled: Boolean): Icon?
}
