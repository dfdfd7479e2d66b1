package com.intellij.ml.inline.completion.impl

import com.intellij.notification.Notification
import com.intellij.notification.NotificationAction
import com.intellij.openapi.actionSystem.AnActionEvent

/**
 * The notification action of [MLCompletionNotifications.action]: runs [run] with the event and the notification.
 */
internal class MLCompletionNotificationsActionClosure(
  label: String,
  private val run: (AnActionEvent?, Notification) -> Unit,
) : NotificationAction(label) {
  /**
   * The event is never null here, although run accepts a null one.
   */
  override fun actionPerformed(e: AnActionEvent, notification: Notification) = run(e, notification)
}
