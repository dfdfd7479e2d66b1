/*
 * Downloads and installs, one after another, the plugins a SyncTask lists for the client, and logs
 * before and after.
 */
package com.intellij.platform.plugins.frontend.split

import com.intellij.ide.plugins.PluginInstaller
import com.intellij.ide.plugins.marketplace.MarketplaceRequests
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.EmptyProgressIndicator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Installs the client's plugins of one SyncTask from the marketplace; a plugin the marketplace lacks is logged and skipped.
 */
internal class PluginSyncManagerApplySyncClosure2x1x1(private val syncTask: SyncTask) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    val logger = Logger.getInstance(PluginSyncManager::class.java)
    logger.info("Installing plugins on Client: ${syncTask.clientInstall.map { it.pluginId.idString to it.version }}")
    // Downloading and installing block, so the loop runs on the IO dispatcher.
    withContext(Dispatchers.IO) {
      for (plugin in syncTask.clientInstall) {
        // No progress is shown; a null archive means the marketplace has no such plugin.
        val archive = MarketplaceRequests.getInstance().download(plugin.pluginId, EmptyProgressIndicator())
        if (archive == null) logger.warn("${plugin.pluginId.idString} is not in the marketplace")
        else PluginInstaller.installAndLoadDynamicPlugin(archive)
      }
    }
    // Logged after the loop, also when some plugins were skipped.
    logger.info("Finished installing plugins on Client")
  }
}
