// Stand-in for the plug-in manager's UI model of a plug-in and its logos (none here).
package com.intellij.ide.plugins.newui

import com.intellij.ide.plugins.IdeaPluginDescriptor
import com.intellij.openapi.extensions.PluginId
import javax.swing.Icon

data class PluginUiModel(val pluginId: PluginId, val name: String, val version: String?)

object PluginLogo {
  /**
   * Always null in this stub, unlike the IDE's, which falls back to a default logo.
   */
  @JvmStatic fun getIcon(descriptor: IdeaPluginDescriptor, big: Boolean, error: Boolean, disabled: Boolean): Icon? = null
}
