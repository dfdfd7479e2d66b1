/*
 * Answers plugin-set queries from the plugin manager of the locally running IDE. It wraps each
 * plugin in a LocalPluginHeader, built once on first access. Every query casts its header back to
 * LocalPluginHeader and reads the descriptor, so a header from another PluginSetSnapshot
 * implementation throws ClassCastException.
 */
package com.intellij.platform.plugins.frontend.split

import com.intellij.ide.plugins.DynamicPlugins
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.ide.plugins.newui.PluginLogo

import javax.swing.Icon

/**
 * Contains an IDE-side snapshot of plugins loaded
 */
internal class ClientPluginSetSnapshot : PluginSetSnapshot {
  /**
   * Built from the plugin set current at the first getPlugins call and reused afterwards, so
   * plugins added or removed later are not listed.
   */
  private val headers by lazy {
    PluginManagerCore.getPluginSet().allPlugins
      .map { LocalPluginHeader(it) }
  }

  override fun getPlugins(): List<PluginHeader> = headers

  override fun isLoaded(plugin: PluginHeader): Boolean =
    with(plugin as LocalPluginHeader) { PluginManagerCore.isLoaded(descriptor) }

  override fun isLoaded(plugin: PluginHeader, moduleId: String): Boolean =
    with(plugin as LocalPluginHeader) {
      // first throws NoSuchElementException when no content module has this name.
      PluginManagerCore.isLoaded(descriptor.contentModules.first { it.moduleName == moduleId })
    }

  override fun isUIOnlyPlugin(plugin: PluginHeader): Boolean =
    with(plugin as LocalPluginHeader) { DynamicPlugins.isUIOnlyDynamicPlugin(descriptor) }

  override fun isBundled(plugin: PluginHeader): Boolean =
    with(plugin as LocalPluginHeader) { descriptor.isBundled }

  override suspend fun loadIcon(plugin: PluginHeader, disabled: Boolean): Icon? {
    return PluginLogo.getIcon(
      (plugin as LocalPluginHeader).descriptor,
      false,
      false,
      disabled
    )
  }
}
