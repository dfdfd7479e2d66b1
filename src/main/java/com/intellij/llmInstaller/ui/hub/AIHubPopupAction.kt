/*
 * Toolbar action that opens the AI hub popup under the clicked component, aligned to its right
 * edge. update shows the action only when there is a project, the IDE is not Android Studio, no
 * AI-disabled marker file is found for the project, and the license state does not report AI as
 * unavailable. The hub extension then adjusts the presentation. The companion builds a HubPopup
 * from the extension's content group and ties the button's toggled state to the popup.
 */
package com.intellij.llmInstaller.ui.hub

import com.intellij.llmInstaller.LLMIcons
import com.intellij.llmInstaller.aILicenseState
import com.intellij.llmInstaller.api.AiDisabledProjectMarkerService
import com.intellij.llmInstaller.isAndroidStudio
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ex.TooltipDescriptionProvider
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.ui.popup.PopupShowOptionsBuilder
import com.intellij.openapi.ui.popup.util.PopupUtil
import com.intellij.ui.awt.AnchoredPoint
import javax.swing.JComponent
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
class AIHubPopupAction : DumbAwareAction(), TooltipDescriptionProvider {

  override fun actionPerformed(e: AnActionEvent) {
    // If the event has no Swing component as its source, there is nothing to anchor to, so the
    // action does nothing.
    val component = (e.inputEvent?.component as? JComponent) ?: return
    // Puts the popup's top-right corner at the component's bottom-right corner.
    val options = PopupShowOptionsBuilder()
      .withDefaultPopupAnchor(AnchoredPoint.Anchor.TOP_RIGHT)
      .withComponentPoint(AnchoredPoint(AnchoredPoint.Anchor.BOTTOM_RIGHT, component))
    showHubPopup(e, options)
  }

  override fun update(e: AnActionEvent) {
    val project = e.project
    if (project == null) {
      e.presentation.isEnabledAndVisible = false
      return
    }

    e.presentation.icon = LLMIcons.Hub.Toolbar
    // Only an explicit false hides the action; a missing license state or a null flag leaves it
    // visible.
    e.presentation.isEnabledAndVisible = !isAndroidStudio() &&
                                         AiDisabledProjectMarkerService.getInstance().findMarkerFile(project) == null &&
                                         aILicenseState.value?.aiAvailable != false

    // Runs last, so the extension can override the icon and visibility set above.
    AIAssistantHubExtension.getExtension().updatePresentation(project, e.presentation)
  }

  override fun getActionUpdateThread(): ActionUpdateThread {
    // update runs off the EDT, including the marker-file lookup.
    return ActionUpdateThread.BGT
  }

  companion object {
    fun showHubPopup(e: AnActionEvent, showOptions: PopupShowOptionsBuilder) {
      val project = e.project ?: return

      val hubExtension = AIAssistantHubExtension.getExtension()
      val dataContext = e.dataContext
      val actionGroup = hubExtension.getContentActionGroup(project)
      val popup = HubPopup(hubExtension, project, dataContext, actionGroup)
      PopupUtil.addToggledStateListener(popup, e.presentation)
      popup.show(showOptions)
    }
  }
}
