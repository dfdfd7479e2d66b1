/*
 * Holds a comparison of client and backend plugin sets: the diff, each side's plugin id per diff
 * entry, client custom-repository plugins, updates on each side, and whether installing on the
 * backend is allowed.
 */
package com.intellij.platform.plugins.frontend.split

import com.intellij.ide.plugins.newui.PluginUiModel
import com.intellij.platform.plugins.shared.split.dto.PluginUpdateDTO

class PluginSyncAdvice(
  val pluginDiff: PluginSetDiff,
  val clientPluginIdByDiff: Map<PluginStateDiff, String>,
  val backendPluginIdByDiff: Map<PluginStateDiff, String>,
  val clientCustomRepoPlugins: List<PluginUiModel>,
  val clientUpdates: Map<String, PluginUiModel>,
  val backendUpdates: Map<String, PluginUpdateDTO>,
  val isInstallOnBackendAllowed: Boolean
)
