/*
 * Runs the install phase of a sync task inside one progress scope. The client install list is
 * handed to a separate step object. The host list is sent to the backend plugin API and awaited,
 * with a log line before and after. Either step is skipped when its list is empty.
 */
package com.intellij.platform.plugins.frontend.split

import com.intellij.openapi.diagnostic.Logger
import com.intellij.platform.plugins.shared.split.BackendPluginModelApi
import com.intellij.platform.util.progress.reportProgressScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PluginSyncManagerApplySyncClosure2(private val syncTask: SyncTask) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // The step count is the total number of plugins across both sides. For example, two client
    // plugins and three host plugins give five.
    val steps = syncTask.backendInstall.size + syncTask.clientInstall.size
    reportProgressScope(steps) { reporter ->
      if (syncTask.clientInstall.isNotEmpty()) {
        reporter.indeterminateStep(ClientPluginsBundle.message("progress.text.installing.plugins.on.client"),
                                   PluginSyncManagerApplySyncClosure2x1x1(syncTask))
      }
      if (syncTask.backendInstall.isNotEmpty()) {
        reporter.indeterminateStep(ClientPluginsBundle.message("progress.text.installing.plugins.on.host")) {
          launch {
            val logger = Logger.getInstance(PluginSyncManager::class.java).apply {
              info("Installing plugins on Host: ${syncTask.backendInstall.map { it.pluginId to it.version }}")
            }
            val api = BackendPluginModelApi.getInstance()
            // The await suspends until the backend call completes, so the finishing log line only
            // follows a completed call.
            api.installPlugins(syncTask.backendInstall).await()
            logger.info("Finished installing plugins on Host")
          }
        }
      }
    }
  }
}
