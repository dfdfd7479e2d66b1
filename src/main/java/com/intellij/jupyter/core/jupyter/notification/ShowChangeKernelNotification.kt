/*
 * Shows an information notification in the "Jupyter" group saying the kernel originally named has
 * been replaced by the server's kernel.
 */
package com.intellij.jupyter.core.jupyter.notification

import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.openapi.project.Project

internal suspend fun showChangeKernelNotificationOnEdt(
  originalKernelName: String,
  serverKernel: String,
  project: Project,
) {
  // The bundle message takes originalKernelName first and serverKernel second as its arguments.
  Notification(
    "Jupyter",
    JupyterBundle.message("notification.changed.kernel.title"),
    JupyterBundle.message("notification.changed.kernel.content", originalKernelName, serverKernel),
    NotificationType.INFORMATION,
  ).notify(project)
}
