/*
 * Asks the update checker for internal plugin updates for the given client plugin ids.
 */
package com.intellij.platform.plugins.frontend.split

import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.updateSettings.impl.InternalPluginResults
import com.intellij.openapi.updateSettings.impl.UpdateChecker

internal class PluginSyncManagerCalculateSyncAdviceClosure2 : suspend (Set<PluginId>) -> InternalPluginResults? {
  /**
   * Each id maps to null in a mutable map, so an empty set gives an empty map.
   */
  override suspend fun invoke(clientIds: Set<PluginId>): InternalPluginResults? =
    UpdateChecker.getInternalPluginUpdates(updateablePluginsMap = clientIds.associateWith { null }.toMutableMap())
}
