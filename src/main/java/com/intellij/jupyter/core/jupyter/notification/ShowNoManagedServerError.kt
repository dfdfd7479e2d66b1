/*
 * Shows an error notification in the "Jupyter" group saying no server runner was found. It offers
 * one action that opens the plugin settings for the given project.
 */
package com.intellij.jupyter.core.jupyter.notification

import com.intellij.ide.plugins.PluginManagerConfigurable
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.notification.Notification
import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationType
import com.intellij.openapi.project.Project

internal suspend fun showNoManagedServerErrorOnEdt(project: Project) {
  Notification(
    "Jupyter",
    JupyterBundle.message("notification.server.runner.not.found.title"),
    JupyterBundle.message("notification.server.runner.not.found.content"),
    NotificationType.ERROR,
  ).apply {
    // createSimpleExpiring expires the notification once its action runs, so the action can't be
    // clicked again from the same balloon.
    addAction(NotificationAction.createSimpleExpiring(
      JupyterBundle.message("notification.server.runner.not.found.action.configure")
    ) {
      PluginManagerConfigurable.showPluginConfigurable(project, emptyList())
    })
  }.notify(project)
}
