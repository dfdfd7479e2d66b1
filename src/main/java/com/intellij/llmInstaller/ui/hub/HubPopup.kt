package com.intellij.llmInstaller.ui.hub

import com.intellij.llmInstaller.ui.hub.statistics.AIHubInstallerLogger
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.PopupShowOptionsBuilder
import com.intellij.ui.popup.ActionPopupOptions
import com.intellij.ui.popup.PopupFactoryImpl
import java.awt.Component
import javax.swing.DefaultListCellRenderer
import javax.swing.JList
import javax.swing.ListCellRenderer

/** The options of the hub popup: disabled actions are shown. */
val POPUP_OPTIONS: ActionPopupOptions = ActionPopupOptions.showDisabled()

/**
 * The AI hub popup of [hubExtension]'s actions; opening it is counted.
 */
class HubPopup(
  private val hubExtension: AIAssistantHubExtension,
  private val project: Project,
  dataContext: DataContext,
  actionGroup: ActionGroup,
) : AIHubPopup(dataContext, actionGroup) {
  override fun show(options: PopupShowOptionsBuilder) {
    // Counted before the popup opens, so the click is logged even if showing then fails.
    AIHubInstallerLogger.logHubInstallerIconClicked(project)
    super.show(options)
  }
}

/** Renders a hub item by its action's text, greyed out when the action is disabled. */
class ListElementRenderer(private val popup: AIHubPopup) : ListCellRenderer<Any> {
  private val delegate = DefaultListCellRenderer()

  override fun getListCellRendererComponent(list: JList<out Any>, value: Any?, index: Int, isSelected: Boolean, cellHasFocus: Boolean): Component {
    // Anything that is not an action item goes to the delegate as it is and is shown enabled.
    val item = value as? PopupFactoryImpl.ActionItem
    return delegate.getListCellRendererComponent(list, item?.text ?: value, index, isSelected, cellHasFocus).also {
      // The delegate returns one shared component for every cell, so the enabled flag is set on
      // every call, not only for disabled items.
      it.isEnabled = item?.isEnabled ?: true
    }
  }
}
