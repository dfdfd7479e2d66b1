/*
 * Shows a warning in the "Jupyter" group that a kernel was reconnected while still busy, with the
 * file name in the message.
 */
package com.intellij.jupyter.core.jupyter.notification

import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.notification.Notification
import com.intellij.notification.NotificationType

internal suspend fun showReconnectedKernelBusyOnEdt(filename: String) {
  // Passing null to notify means the notification is not tied to any project.
  Notification(
    "Jupyter",
    JupyterBundle.message("notification.reconnected.kernel.busy.title"),
    JupyterBundle.message("notification.reconnected.kernel.busy.content", filename),
    NotificationType.WARNING,
  ).notify(null)
}
