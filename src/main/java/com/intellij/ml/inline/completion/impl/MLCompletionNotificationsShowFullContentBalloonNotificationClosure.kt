package com.intellij.ml.inline.completion.impl

import com.intellij.notification.Notification
import com.intellij.notification.NotificationType

/**
 * The notification of [MLCompletionNotifications.showFullContentBalloon]: the whole content is shown, not cut.
 */
internal class MLCompletionNotificationsShowFullContentBalloonNotificationClosure(
  title: String,
  content: String,
  type: NotificationType,
  groupId: String,
) : Notification(groupId, title, content, type)
