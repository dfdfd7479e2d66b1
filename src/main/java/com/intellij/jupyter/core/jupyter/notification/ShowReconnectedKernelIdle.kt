/*
 * Shows an information notification in the "Jupyter" group that a kernel was reconnected and is
 * idle, with the file name in the message.
 */
package com.intellij.jupyter.core.jupyter.notification

import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.notification.Notification
import com.intellij.notification.NotificationType

internal suspend fun showReconnectedKernelIdleOnEdt(filename: String) {
  // With a null project, the notification is not bound to any one project.
  Notification(
    "Jupyter",
    JupyterBundle.message("notification.reconnected.kernel.idle.title"),
    JupyterBundle.message("notification.reconnected.kernel.idle.content", filename),
    NotificationType.INFORMATION,
  ).notify(null)
}
