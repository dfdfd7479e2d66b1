/*
 * Records clicks in the AI hub installer UI as feature-usage statistics events in the
 * "llm.hub.installer" event group. One event covers the installer icon, one the "Let's Go" button
 * and one the installer actions. Each public log method attaches plugin info resolved from this
 * collector's own class and passes the values in the order in which its event's fields were
 * registered.
 */
package com.intellij.llmInstaller.ui.hub.statistics

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EnumEventField
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.eventLog.events.EventId1
import com.intellij.internal.statistic.eventLog.events.EventId2
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector
import com.intellij.internal.statistic.utils.PluginInfo
import com.intellij.internal.statistic.utils.getPluginInfo
import com.intellij.openapi.project.Project

internal object AIHubInstallerLogger : CounterUsagesCollector() {
  /**
   * GROUP has to be declared before the event fields, because object properties initialize top to
   * bottom and each registerEvent call below runs against this group.
   */
  private val GROUP = EventLogGroup("llm.hub.installer", 2)

  enum class ButtonName(val text: String) {
    LETS_GO("Let's Go")
  }

  enum class ActionName(val text: String) {
    DISCOVER_FEATURES("Discover Features"),
    INLINE_COMPLETION_SETTINGS("Settings")
  }

  override fun getGroup(): EventLogGroup {
    return GROUP
  }

  private val buttonName: EnumEventField<ButtonName> = EventFields.Enum<ButtonName>("button_name")
  private val actionName: EnumEventField<ActionName> = EventFields.Enum<ActionName>("action")

  /**
   * The group id, event ids and field names together define the recorded schema, so renaming any
   * of them changes which events the statistics log accepts.
   */
  private val hubInstallerIconClicked: EventId1<PluginInfo> = GROUP.registerEvent("hub.installer.icon.clicked", EventFields.PluginInfo)

  /**
   * The fields are registered as plugin info first and button second, and logLetsGoButtonClicked
   * passes them in that same order.
   */
  private val buttonClicked: EventId2<PluginInfo, ButtonName> = GROUP.registerEvent("button.clicked", EventFields.PluginInfo, buttonName)

  /**
   * The fields here are registered as the action first and plugin info second, the reverse of
   * buttonClicked.
   */
  private val hubInstallerActionClicked: EventId2<ActionName, PluginInfo> = GROUP.registerEvent(
    "hub.installer.action.clicked",
    actionName,
    EventFields.PluginInfo
  )

  fun logHubInstallerIconClicked(project: Project?) {
    // The project may be null, and the plugin info comes from the class that defines this object.
    hubInstallerIconClicked.log(project, getPluginInfo(this.javaClass))
  }

  fun logLetsGoButtonClicked(project: Project?) {
    buttonClicked.log(project, getPluginInfo(this.javaClass), ButtonName.LETS_GO)
  }

  fun logHubInstallerActionClicked(project: Project?, actionName: ActionName) {
    // The arguments follow the registration order: the action comes first and the plugin info
    // second.
    hubInstallerActionClicked.log(project, actionName, getPluginInfo(this.javaClass))
  }
}
