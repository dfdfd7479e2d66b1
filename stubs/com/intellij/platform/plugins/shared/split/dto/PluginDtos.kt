// Stand-in for the plug-in data that the backend sends to the thin client.
package com.intellij.platform.plugins.shared.split.dto

/** A plug-in installed on the backend. */
data class PluginDto(val pluginId: String, val name: String, val isEnabled: Boolean, val isBundled: Boolean)

/** A version of a plug-in that can be installed. */
data class PluginUpdateDTO(val pluginId: String, val version: String?)
