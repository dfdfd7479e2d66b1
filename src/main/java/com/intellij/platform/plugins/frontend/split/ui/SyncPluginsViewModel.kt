package com.intellij.platform.plugins.frontend.split.ui

import com.intellij.ide.plugins.newui.PluginUiModel
import com.intellij.openapi.extensions.PluginId
import com.intellij.platform.plugins.frontend.split.PluginStateDiff
import com.intellij.platform.plugins.frontend.split.PluginSyncAdvice
import com.intellij.platform.plugins.shared.split.dto.PluginUpdateDTO
import com.intellij.platform.plugins.frontend.split.SyncTask

enum class SyncAction { INSTALL_ON_CLIENT, INSTALL_ON_BACKEND }

/**
 * What the sync offers for an advice: a plugin missing on the client is installed there; one missing on the backend is
 * installed there when the backend allows it. A found update gives the version; otherwise the latest is taken.
 */
class SyncPluginsViewModel(private val advice: PluginSyncAdvice) {
  /**
   * Each diff gives at most one action; a diff missing on the backend is dropped when installs
   * there are not allowed.
   */
  private val pairs: List<Pair<SyncAction, PluginStateDiff>> = advice.pluginDiff.diffs.mapNotNull { diff ->
    when {
      diff.isMissingOnClient -> SyncAction.INSTALL_ON_CLIENT to diff
      diff.isMissingOnBackend && advice.isInstallOnBackendAllowed -> SyncAction.INSTALL_ON_BACKEND to diff
      else -> null
    }
  }

  fun getActionPluginPairs(): List<Pair<SyncAction, PluginStateDiff>> = pairs

  /** A task that carries out every offered action. */
  fun toSyncTask(): SyncTask = SyncTask(
    clientInstall = pairs.filter { it.first == SyncAction.INSTALL_ON_CLIENT }.map { (_, diff) ->
      val id = advice.backendPluginIdByDiff.getValue(diff)
      // Client updates are keyed by the backend's id string; without a found update the model is
      // built from the id and name only.
      advice.clientUpdates[id] ?: PluginUiModel(PluginId(id), diff.name, null)
    },
    backendInstall = pairs.filter { it.first == SyncAction.INSTALL_ON_BACKEND }.map { (_, diff) ->
      val id = advice.clientPluginIdByDiff.getValue(diff)
      // Backend updates are keyed by the client's id string; without a found update the DTO is
      // built from the id alone.
      advice.backendUpdates[id] ?: PluginUpdateDTO(id, null)
    },
  )
}
