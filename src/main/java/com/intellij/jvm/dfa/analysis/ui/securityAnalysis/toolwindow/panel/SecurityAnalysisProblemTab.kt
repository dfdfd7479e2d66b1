/*
 * Builds the listener that the Problems view uses to follow the security analysis tab, identified
 * by SecurityAnalysisProblemTab.TAB_ID. Selection changes on that tab drive the editor trace
 * highlighting. On gaining selection, the listener redraws the chosen trace, logs an open event
 * and, the first time only, clears the tab icon. Removing the tab shows a one-time notification
 * and clears the shared SecurityAnalysisProblemTab.isTabEnabled flag. It also logs a close event
 * and stops highlighting. SecurityAnalysisRegistry.windowShown is also shared state, read here and
 * set through windowShownKey.
 */
package com.intellij.jvm.dfa.analysis.ui.securityAnalysis.toolwindow.panel

import com.intellij.analysis.problemsView.toolWindow.ProblemsViewToolWindowUtils
import com.intellij.jvm.dfa.analysis.ui.getSecurityAnalysisProjectScope
import com.intellij.jvm.dfa.analysis.ui.inspection.UiDfaBundle
import com.intellij.jvm.dfa.analysis.ui.inspection.components.DfaTracePanel
import com.intellij.jvm.dfa.analysis.ui.inspection.components.terminateTraceHighlighting
import com.intellij.jvm.dfa.analysis.ui.securityAnalysis.SecurityAnalysisCounterCollector
import com.intellij.jvm.dfa.analysis.ui.securityAnalysis.SecurityAnalysisRegistry
import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.notification.Notifications
import com.intellij.openapi.application.ApplicationBundle
import com.intellij.openapi.application.EDT
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.options.advanced.AdvancedSettingsConfigurable
import com.intellij.openapi.project.Project
import com.intellij.ui.content.ContentManagerEvent
import com.intellij.ui.content.ContentManagerListener

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The captured project is used to find the tab content, pick the coroutine scope, log usage events
 * and open the settings dialog.
 */
internal fun createContentManagerListener(project: Project) : ContentManagerListener {
  return object : ContentManagerListener {
    override fun selectionChanged(event: ContentManagerEvent) {
      updateSecurityAnalysisContent(event)
    }

    override fun contentAdded(event: ContentManagerEvent) {
      super.contentAdded(event)
    }

    override fun contentRemoved(event: ContentManagerEvent) {
      // Only removal of the security analysis tab itself runs the closing logic; removals of other
      // Problems view tabs are ignored.
      if (event.content.component !is SecurityAnalysisProblemTab) return
      removeSecurityAnalysisContent()
    }

    private fun updateSecurityAnalysisContent(event: ContentManagerEvent) {
      val content = ProblemsViewToolWindowUtils.getContentById(project, SecurityAnalysisProblemTab.TAB_ID)
      // Selection events for any other content are skipped, so only the tab found by TAB_ID
      // affects highlighting.
      if (event.content == content) {
        when(event.operation) {
          // The tab just became selected, so the trace in its selected inner tab is highlighted
          // again. Each safe cast ends the chain quietly when the component is not of the expected
          // type.
          ContentManagerEvent.ContentOperation.add -> {
            (content.component as? SecurityAnalysisProblemTab)
              ?.content
              ?.let { it as? SecurityAnalysisProblemTab.JBTabsWithDescription }
              ?.selectedTab
              ?.let { it as? DfaTracePanel }
              ?.let { it.highlightSelectedTrace(project) }

            SecurityAnalysisCounterCollector.TAB_OPENED.log(project)
            // The first-show flag is set off the EDT. After a 300 ms pause the icon is cleared on
            // the EDT, because it changes Swing UI.
            if (!SecurityAnalysisRegistry.windowShown) {
              getSecurityAnalysisProjectScope(project).launch(context = Dispatchers.Default) {
                SecurityAnalysisRegistry.windowShownKey.value = true
                delay(300)
                withContext(Dispatchers.EDT) {
                  content.icon = null
                }
              }
            }
          }
          // When the tab loses selection, its trace highlighting is removed from the editor.
          ContentManagerEvent.ContentOperation.remove -> terminateTraceHighlighting(project)
          else -> {}
        }
      }
    }

    private fun removeSecurityAnalysisContent() {
      // Clearing the flag afterwards means a later removal with the flag already false sends no
      // second notification.
      if (SecurityAnalysisProblemTab.isTabEnabled) {
        sendSecurityAnalysisClosedNotification()
      }
      SecurityAnalysisProblemTab.isTabEnabled = false
      SecurityAnalysisCounterCollector.TAB_CLOSED.log(project)
      terminateTraceHighlighting(project)
    }

    private fun sendSecurityAnalysisClosedNotification() {
      val notification = NotificationGroupManager.getInstance()
        .getNotificationGroup("securityAnalysis.tab.closed")
        .createNotification(
          UiDfaBundle.message("ui.security.analysis.tab.closed.notification.title"),
          UiDfaBundle.message("ui.security.analysis.tab.closed.notification.message"),
          NotificationType.INFORMATION
        ).addAction(NotificationAction.createSimpleExpiring(ApplicationBundle.message("settings.editor.general.appearance")) {
          // The expiring action opens the Advanced Settings page for this project when clicked.
          ShowSettingsUtil.getInstance().showSettingsDialog(project, AdvancedSettingsConfigurable::class.java)
        })
      Notifications.Bus.notify(notification, project)
    }
  }
}
