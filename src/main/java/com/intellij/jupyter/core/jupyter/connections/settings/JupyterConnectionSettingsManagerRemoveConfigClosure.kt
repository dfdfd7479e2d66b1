/*
 * Saves the project's settings with IDE auto-save disabled; the disabling handle is closed by use
 * once saving ends, and the scope argument goes unused.
 */
package com.intellij.jupyter.core.jupyter.connections.settings

import com.intellij.configurationStore.saveSettings
import com.intellij.ide.SaveAndSyncHandler
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope

internal class JupyterConnectionSettingsManagerRemoveConfigClosure(
    private val project: Project
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    SaveAndSyncHandler.getInstance().disableAutoSave().use { saveSettings(project) }
  }
}
