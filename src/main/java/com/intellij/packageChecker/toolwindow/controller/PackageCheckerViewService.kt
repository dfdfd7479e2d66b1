/*
 * Shows the checker's output in the IDE. Dependency builders become a dependencies panel added as
 * a tab of the usage view, and messages become error balloons of a single notification group.
 */
package com.intellij.packageChecker.toolwindow.controller

import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.packageDependencies.ForwardDependenciesBuilder
import com.intellij.ui.content.ContentFactory
import com.intellij.usageView.UsageViewContentManager
import com.intellij.packageDependencies.ui.DependenciesPanel

/**
 * Shows the checker's results: dependency usages as a tab of the find tool window, errors as notifications.
 */
@Service(Service.Level.PROJECT)
class PackageCheckerViewService(private val project: Project) {
  fun showUsages(title: String, builders: List<ForwardDependenciesBuilder>) {
    val panel = DependenciesPanel(project, builders)
    // The panel is wrapped as content under the given title; the false flag makes it not lockable.
    val content = ContentFactory.getInstance().createContent(panel, title, false)
    UsageViewContentManager.getInstance(project).addContent(content)
  }

  fun showErrorNotification(message: String) {
    // The group is looked up by the id "Package Checker", so that id has to match a registered
    // notification group.
    NotificationGroupManager.getInstance().getNotificationGroup("Package Checker")
      .createNotification(message, NotificationType.ERROR).notify(project)
  }

  companion object {
    fun getInstance(project: Project): PackageCheckerViewService = project.service()
  }
}
