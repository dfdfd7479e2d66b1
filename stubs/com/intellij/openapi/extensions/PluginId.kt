// Stand-in for the IDE's plug-in id.
package com.intellij.openapi.extensions

data class PluginId(val idString: String) {
  companion object {
    @JvmStatic fun getId(idString: String): PluginId = PluginId(idString)
  }
}

/** A loaded plug-in as its classes see it. */
interface PluginDescriptor {
  val pluginId: PluginId
}
