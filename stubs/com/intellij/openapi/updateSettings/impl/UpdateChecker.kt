// Stand-in for the IDE's plug-in update checker: no update server is reached here, so no update is found.
package com.intellij.openapi.updateSettings.impl

import com.intellij.ide.plugins.IdeaPluginDescriptor
import com.intellij.ide.plugins.newui.PluginUiModel
import com.intellij.openapi.extensions.PluginId

class InternalPluginResults(val pluginUpdates: List<PluginUiModel>)

object UpdateChecker {
  @JvmStatic
  suspend fun getInternalPluginUpdates(updateablePluginsMap: MutableMap<PluginId, IdeaPluginDescriptor?>): InternalPluginResults =
    InternalPluginResults(emptyList())
}
