/*
 * Each invoke writes a text summary of the currently registered wires into the model's transport
 * speed property.
 */
package com.intellij.platform.split.connection.controlCenterTab

import com.intellij.platform.split.connection.widget.WireStatsPresentationUtil
import com.intellij.platform.split.connection.widget.WireStatsRegistryService

internal class ConnectionConfigInternalWidgetModelStartWireStatsUpdater(
  private val model: ConnectionConfigInternalWidgetModel,
) {
  operator fun invoke() {
    val wireStatsRegistryService = WireStatsRegistryService.getInstance()
    // The text is computed once per call, so it reflects only the wires registered at that moment.
    model.transportSpeedStateProperty.set(WireStatsPresentationUtil.getWireStatsPresentableText(wireStatsRegistryService.registeredWires))
  }
}
