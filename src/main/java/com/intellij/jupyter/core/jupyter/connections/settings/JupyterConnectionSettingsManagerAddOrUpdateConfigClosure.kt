/*
 * Saves the application's settings at once, with auto-save held off meanwhile and turned back on
 * when the handle closes, even on failure.
 */
package com.intellij.jupyter.core.jupyter.connections.settings

import com.intellij.configurationStore.saveSettings
import com.intellij.ide.SaveAndSyncHandler
import com.intellij.openapi.application.ApplicationManager
import kotlinx.coroutines.CoroutineScope

/** Saves the application settings at once after a server config changed. */
internal class JupyterConnectionSettingsManagerAddOrUpdateConfigClosure : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    SaveAndSyncHandler.getInstance().disableAutoSave().use { saveSettings(ApplicationManager.getApplication()) }
  }
}
