package org.jetbrains.completion.full.line

import com.intellij.ide.plugins.IdeaPluginDescriptor
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.util.PlatformUtils

/**
 * What the running IDE says about the plug-in that holds full line completion.
 */
object FullLinePluginInfo {
  /**
   * Compared with the id of every loaded plug-in.
   */
  private const val PLUGIN_ID = "com.intellij.ml.llm"

  /**
   * Scans the plug-in list on every call; null when the plug-in is not loaded.
   */
  fun get(): IdeaPluginDescriptor? = PluginManagerCore.plugins.firstOrNull { it.pluginId.idString == PLUGIN_ID }

  /** Whether the plug-in came from the marketplace rather than with the IDE; this one ships with it. */
  fun isMarketplaceBuild(): Boolean = false

  /** Whether the plug-in ships with the IDE, which it does as it is no marketplace build. */
  fun isBundled(): Boolean = !isMarketplaceBuild()

  /** The local model runs beside the IDE's backend, so a remote-development client has no completion of its own. */
  fun isInUnsupportedRemoteDevelopmentMode(): Boolean = PlatformUtils.isJetBrainsClient()
}
