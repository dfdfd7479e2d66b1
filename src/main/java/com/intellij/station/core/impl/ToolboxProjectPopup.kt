package com.intellij.station.core.impl

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.diagnostic.logger
import com.intellij.station.comms.common.api.StationServicesClient
import com.intellij.station.comms.common.services.ProjectPopupService
import com.intellij.station.core.services.IdeStationServerService

/**
 * Asks the connected launcher app to show its popup of projects; nothing happens while it is not connected.
 */
internal suspend fun actionPerformedCoroutine(e: AnActionEvent) {
  val state = IdeStationServerService.getInstance().discoveryService.connectionState.value
  // The app must be connected and have announced this endpoint; otherwise the request is skipped
  // rather than sent.
  if (state == null || ProjectPopupService.endpoint !in state.knownEndpoints) {
    logger<ToolboxProjectPopupAction>().info("The launcher app is not connected; no project popup")
    return
  }
  // A new websocket for this one request. Its errors, such as the app having gone since the check,
  // reach the caller.
  StationServicesClient().request(ProjectPopupService.metaInfo, Unit)
}
