/*
 * Shows a warning in the "Jupyter" group that the Jupyter server was restarted, naming the server
 * URI and the running IDE product.
 */
package com.intellij.jupyter.core.jupyter.notification

import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.openapi.application.ApplicationNamesInfo
import com.intellij.openapi.project.Project
import java.net.URI

internal suspend fun showServerRestartNotificationOnEdt(uri: URI, project: Project) {
  // The message takes the server URI as its first argument and the product name from
  // ApplicationNamesInfo as its second.
  Notification(
    "Jupyter",
    JupyterBundle.message("notification.title.server.restarted"),
    JupyterBundle.message(
      "notification.content.server.restarted",
      uri,
      ApplicationNamesInfo.getInstance().getProductName()
    ), NotificationType.WARNING).notify(project);
}
