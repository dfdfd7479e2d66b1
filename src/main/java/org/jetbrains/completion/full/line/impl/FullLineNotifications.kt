/*
 * Routes full line completion's balloons through the shared ML completion helper, in the
 * notification group named Full Line Code Completion.
 */
package org.jetbrains.completion.full.line.impl

import com.intellij.ml.inline.completion.impl.MLCompletionNotifications
import com.intellij.notification.Notification
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.project.Project

/**
 * The balloons of full line completion, in its own notification group.
 */
object FullLineNotifications {
  /**
   * Looks up the group by name on each call and passes the other arguments through unchanged;
   * project may be null.
   */
  fun showFullContentBalloon(project: Project?, title: String, content: String, type: NotificationType, actions: Array<AnAction>): Notification =
    MLCompletionNotifications.showFullContentBalloon(
      NotificationGroupManager.getInstance().getNotificationGroup("Full Line Code Completion"), project, title, content, type, actions,
    )
}
