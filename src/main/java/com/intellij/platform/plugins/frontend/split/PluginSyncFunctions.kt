/*
 * Builds plugin sync advice from a client–backend diff and runs sync tasks. buildSyncAdvice maps
 * each diff to the plugin ids on either side. It then asks for installable versions only for the
 * side that lacks plugins and skips any lookup that has nothing to ask. The other functions supply
 * the backend snapshot, the two version lookups and the sync runs.
 */
package com.intellij.platform.plugins.frontend.split

import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.project.Project
import com.intellij.openapi.updateSettings.impl.InternalPluginResults
import com.intellij.platform.plugins.frontend.split.ui.SyncPluginsViewModel
import com.intellij.platform.plugins.shared.split.BackendPluginModelApi
import com.intellij.platform.plugins.shared.split.dto.PluginDto
import com.intellij.platform.plugins.shared.split.dto.PluginUpdateDTO
import kotlinx.coroutines.coroutineScope

/**
 * Pairs each diff with the plugin id on the side that has it, and looks up the installable versions: the client's for
 * plugins missing on the client, the backend's for those missing on the backend (only when the backend allows installs).
 */
internal suspend fun buildSyncAdvice(
  diff: PluginSetDiff,
  isBackendInstallAllowed: Boolean,
  backendSnapshot: PluginSetSnapshot,
  clientSnapshot: PluginSetSnapshot,
  getClientLatestCompatibleUpdates: suspend (pluginIds: Set<PluginId>) -> InternalPluginResults,
  getBackendLatestCompatibleUpdates: suspend (pluginIds: Set<PluginId>) -> Map<String, PluginUpdateDTO>,
): PluginSyncAdvice {
  // Keys are the diff objects themselves. A diff without a client header gets no entry.
  val clientIds = diff.diffs.mapNotNull { d -> d.client?.let { d to it.pluginId } }.toMap()
  val backendIds = diff.diffs.mapNotNull { d -> d.backend?.let { d to it.pluginId } }.toMap()
  // Each diff missing on the client is expected to carry a backend header, as buildDiff gives one
  // side per diff; the set drops repeated ids.
  val missingOnClient = diff.diffs.filter { it.isMissingOnClient }.mapTo(HashSet()) { PluginId(backendIds.getValue(it)) }
  val missingOnBackend = diff.diffs.filter { it.isMissingOnBackend }.mapTo(HashSet()) { PluginId(clientIds.getValue(it)) }
  // Keyed by id string so the view model can find an update by backend id: for example, backend
  // plugin "a" missing on the client gives clientUpdates["a"].
  val clientUpdates = if (missingOnClient.isEmpty()) emptyMap()
  else getClientLatestCompatibleUpdates(missingOnClient).pluginUpdates.associateBy { it.pluginId.idString }
  // An empty map here makes every backend install fall back to an update without a version.
  val backendUpdates = if (!isBackendInstallAllowed || missingOnBackend.isEmpty()) emptyMap()
  else getBackendLatestCompatibleUpdates(missingOnBackend)
  return PluginSyncAdvice(diff, clientIds, backendIds, emptyList(), clientUpdates, backendUpdates, isBackendInstallAllowed)
}

internal suspend fun queryBackendPlugins(query: suspend (BackendPluginModelApi) -> List<PluginDto>): PluginSetSnapshot =
  BackendPluginSetSnapshot(query(BackendPluginModelApi.getInstance()))

/**
 * A null result becomes empty results, so no client update is found.
 */
internal suspend fun clientUpdatesLookup(pluginIds: Set<PluginId>): InternalPluginResults =
  PluginSyncManagerCalculateSyncAdviceClosure2()(pluginIds) ?: InternalPluginResults(emptyList())

internal suspend fun backendUpdatesLookup(pluginIds: Set<PluginId>): Map<String, PluginUpdateDTO> =
  BackendPluginModelApi.getInstance().getUpdates(pluginIds.mapTo(HashSet()) { it.idString })

/**
 * coroutineScope returns only after every coroutine launched in the scope has finished.
 */
internal suspend fun runSyncTask(syncTask: SyncTask) = coroutineScope { PluginSyncManagerApplySyncClosure2(syncTask)(this) }

internal suspend fun runSyncOnEdt(syncTask: SyncTask, project: Project) =
  coroutineScope { PluginSyncManagerApplySyncClosure3(syncTask, project)(this) }

/** The sync dialog has no window here: every offered action is taken. */
internal fun runSyncAction(viewModel: SyncPluginsViewModel, project: Project) =
  PluginSyncManager.getInstance().launchApplySync(project, viewModel.toSyncTask())
