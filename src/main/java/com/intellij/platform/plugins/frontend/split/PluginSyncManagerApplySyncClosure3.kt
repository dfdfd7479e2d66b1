/*
 * Requests restarts after plugins were installed. If any host plugins were installed, a backend
 * restart is requested over the project's protocol. If any client plugins were installed, a
 * restart dialog is shown.
 */
package com.intellij.platform.plugins.frontend.split

import com.intellij.openapi.application.ex.ApplicationManagerEx
import com.intellij.openapi.project.Project
import com.intellij.util.ui.RestartDialogImpl
import com.jetbrains.thinclient.connection.getProtocol
import com.jetbrains.thinclient.pluginsSync.ThinClientPluginSyncProtocolHelper
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal class PluginSyncManagerApplySyncClosure3(
  private val syncTask: SyncTask,
  private val project: Project,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    if (syncTask.backendInstall.isNotEmpty()) {
      ThinClientPluginSyncProtocolHelper.requestBackendRestart(project.getProtocol(), true)
    }

    // Restart client if needed
    if (syncTask.clientInstall.isNotEmpty()) {
      // Only a dialog result of 0 counts as agreeing to restart.
      val shouldRestart = RestartDialogImpl.showRestartRequired(true, false) == 0
      if (shouldRestart) {
        // The restart is launched in GlobalScope, so cancelling the passed scope does not cancel
        // it.
        GlobalScope.launch(CoroutineName("Plugin Sync restart")) {
          ApplicationManagerEx.getApplicationEx().restart(true)
        }
      }
    }
  }
}
