/*
 * Builds and shows balloon notifications for ML completion. showFullContentBalloon creates a
 * notification in a given group, attaches the actions, lets the caller adjust it and then shows
 * it. ThirdParties uses it with the "ML Completion Plugin" group to announce a detected or a
 * resolved conflict with third-party plugins. Each ThirdParties action expires its notification
 * before opening a settings page.
 */
package com.intellij.ml.inline.completion.impl

import com.intellij.codeInsight.inline.completion.options.InlineCompletionConfigurable
import com.intellij.ide.plugins.PluginManagerConfigurable
import com.intellij.ml.inline.completion.MLCompletionMessageBundle
import com.intellij.ml.inline.completion.impl.thirdparty.MLCompletionThirdPartyConflictSupport
import com.intellij.notification.Notification
import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationGroup
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsContexts
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
object MLCompletionNotifications {
  /**
   * Resolved again on every access instead of being stored in the object.
   */
  private val group get() = NotificationGroupManager.getInstance().getNotificationGroup("ML Completion Plugin")

  /**
   * Creates a notification in [group] with the given [actions], applies [block] to it and shows it in [project].
   */
  fun showFullContentBalloon(
    group: NotificationGroup,
    project: Project?,
    @NlsContexts.NotificationTitle title: String,
    @NlsContexts.NotificationContent content: String,
    type: NotificationType,
    actions: Array<AnAction>,
    block: Notification.() -> Unit = {}
  ): Notification {
    val id = group.displayId
    // Actions are attached in array order.
    val notification = MLCompletionNotificationsShowFullContentBalloonNotificationClosure(title, content, type, id).apply {
      actions.forEach { addAction(it) }
    }

    // Runs the caller's customisation before notify, so changes made by block are in place when
    // the balloon is shown.
    notification.block()
    notification.notify(project)

    return notification
  }

  /**
   * The callback receives the event, which may be null, and the notification itself, so it can
   * expire it.
   */
  fun action(@NlsContexts.NotificationContent label: String, run: (AnActionEvent?, Notification) -> Unit): NotificationAction =
    MLCompletionNotificationsActionClosure(label, run)

  object ThirdParties {
    fun showConflictCreated() {
      val represent = getPluginRepresentation()
      // Shown with a null project; the body is the conflict HTML from the conflict support
      // service, requested with false.
      showFullContentBalloon(
        group = group,
        project = null,
        title = MLCompletionMessageBundle.message("ml.completion.notifications.third.parties.conflict.detect.title", represent),
        content = MLCompletionThirdPartyConflictSupport.getInstance().getConflictHtmlMessage(false),
        type = NotificationType.INFORMATION,
        actions = arrayOf(
          action(MLCompletionMessageBundle.message("ml.completion.notifications.third.parties.conflict.action.plugin.settings.title")) { e, notif ->
            notif.expire()
            // If the event or its project is null, no dialog opens, but the notification has
            // already been expired.
            e?.project?.run {
              ShowSettingsUtil.getInstance().showSettingsDialog(this, PluginManagerConfigurable::class.java) { configurable ->
                configurable.openInstalledTab("/downloaded")
              }
            }
          },
          moreInfoAction()
        )
      )
    }

    fun showConflictResolved() {
      val represent = getPluginRepresentation()
      showFullContentBalloon(
        group = group,
        project = null,
        title = MLCompletionMessageBundle.message("ml.completion.notifications.third.parties.conflict.resolve.title", represent),
        content = MLCompletionMessageBundle.message("ml.completion.notifications.third.parties.conflict.resolve.content", represent),
        type = NotificationType.INFORMATION,
        actions = arrayOf(moreInfoAction())
      )
    }

    private fun getPluginRepresentation(): String {
      val descriptions = MLCompletionPluginDescription.all()
      // Throws IllegalStateException when no description or more than two are registered. With
      // exactly one, its name is used; with two, the shared bundle name is used.
      check(descriptions.size in 1..2)
      return if (descriptions.size == 1) descriptions.single().name
      else MLCompletionMessageBundle.message("ml.completion.notifications.common.name")
    }

    private fun moreInfoAction() = action(MLCompletionMessageBundle.message("ml.completion.notifications.third.parties.conflict.action.more.info.title")) { event, notif ->
      notif.expire()
      // This opens the inline completion settings even when the event's project is null, passing
      // null through.
      ShowSettingsUtil.getInstance().showSettingsDialog(event?.project, InlineCompletionConfigurable::class.java)
    }
  }
}
