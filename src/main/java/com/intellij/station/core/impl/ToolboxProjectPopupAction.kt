/*
 * Shows an action in internal mode only when the experimental registry flag is on and the current
 * connection state lists the project popup endpoint, and runs its work on an IO coroutine.
 */
package com.intellij.station.core.impl

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.util.registry.Registry
import com.intellij.station.comms.common.services.ProjectPopupService
import com.intellij.station.core.services.IdeStationServerService
import com.intellij.util.application
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class ToolboxProjectPopupAction : AnAction(), DumbAware {
  override fun update(e: AnActionEvent) {
    // Fetching the service only if it already exists means that updating the action never creates
    // it; a null at any step leaves the action hidden.
    val discovery = ApplicationManager.getApplication()?.getServiceIfCreated(IdeStationServerService::class.java)?.discoveryService
    val state = discovery?.connectionState?.value
    // All four conditions must hold, and an unset registry key counts as false.
    e.presentation.setEnabledAndVisible(application.isInternal && state != null && state.knownEndpoints.contains(ProjectPopupService.endpoint) && Registry.`is`(
      "station.experimental.features", false))
    e.presentation.icon = AllIcons.Ide.Gift
  }

  override fun getActionUpdateThread() = ActionUpdateThread.BGT
  override fun actionPerformed(e: AnActionEvent) {
    // Launching on the IO dispatcher lets actionPerformed return at once while the coroutine does
    // the work.
    GlobalScope.launch(Dispatchers.IO) {
      actionPerformedCoroutine(e)
    }
  }
}
