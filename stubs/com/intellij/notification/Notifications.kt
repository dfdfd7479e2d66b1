// Stand-in for the IDE's notifications: a notification is printed when it is shown.
package com.intellij.notification

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project

enum class NotificationType { IDLE_ANIMATION, INFORMATION, WARNING, ERROR }

enum class NotificationDisplayType { NONE, BALLOON, STICKY_BALLOON, TOOL_WINDOW }

open class Notification(val groupId: String, var title: String, var content: String, val type: NotificationType) {
  constructor(groupId: String, content: String, type: NotificationType) : this(groupId, "", content, type)

  val actions = mutableListOf<AnAction>()
  var isExpired: Boolean = false
    private set
  var subtitle: String? = null
  var isImportant: Boolean = false

  fun addAction(action: AnAction): Notification = apply { actions += action }
  fun addActions(actions: Collection<AnAction>): Notification = apply { this.actions += actions }
  fun setTitle(title: String?, subtitle: String? = null): Notification = apply { this.title = title ?: ""; this.subtitle = subtitle }
  fun setSubtitle(subtitle: String?): Notification = apply { this.subtitle = subtitle }
  fun setImportant(important: Boolean): Notification = apply { isImportant = important }
  /**
   * These four setters ignore their argument and return the notification unchanged, whereas the
   * platform's notification stores the icon, display id, suggestion flag or listener.
   */
  fun setIcon(icon: javax.swing.Icon?): Notification = this
  fun setDisplayId(id: String): Notification = this
  fun setSuggestionType(suggestion: Boolean): Notification = this
  fun setListener(listener: Any?): Notification = this
  fun expire() { isExpired = true }
  fun notify(project: Project?) = Notifications.Bus.notify(this, project)
  /**
   * Empty here, where the platform hides the notification's balloon if one is showing.
   */
  fun hideBalloon() {}
}

abstract class NotificationAction(text: String?) : AnAction(text) {
  /**
   * The platform passes the notification that the event's data context holds; this stub passes a
   * new empty one, so expiring it inside an action does not expire the notification that was
   * shown.
   */
  final override fun actionPerformed(e: AnActionEvent) = actionPerformed(e, Notification("", "", NotificationType.INFORMATION))
  abstract fun actionPerformed(e: AnActionEvent, notification: Notification)

  companion object {
    @JvmStatic
    fun createSimple(text: String, action: Runnable): NotificationAction = object : NotificationAction(text) {
      override fun actionPerformed(e: AnActionEvent, notification: Notification) = action.run()
    }

    @JvmStatic
    fun createSimpleExpiring(text: String, action: Runnable): NotificationAction = object : NotificationAction(text) {
      override fun actionPerformed(e: AnActionEvent, notification: Notification) { notification.expire(); action.run() }
    }

    @JvmStatic
    fun create(text: String, action: (AnActionEvent, Notification) -> Unit): NotificationAction = object : NotificationAction(text) {
      override fun actionPerformed(e: AnActionEvent, notification: Notification) = action(e, notification)
    }
  }
}

interface Notifications {
  fun notify(notification: Notification)

  object Bus {
    /** Every notification shown, newest last. */
    val shown = java.util.concurrent.CopyOnWriteArrayList<Notification>()

    @JvmStatic
    fun notify(notification: Notification, project: Project? = null) {
      // Unlike the platform bus, which posts to the message bus and shows a balloon, this one
      // records the notification in shown and prints it.
      shown += notification
      val actions = notification.actions.mapNotNull { it.templatePresentation.text }
      println("[notification ${notification.groupId}] ${notification.type}: ${notification.title}" +
              (if (notification.content.isNotEmpty()) " - ${notification.content}" else "") +
              (if (actions.isNotEmpty()) " ${actions.joinToString(prefix = "[", postfix = "]")}" else ""))
    }
  }
}

class NotificationGroup(val displayId: String, val displayType: NotificationDisplayType = NotificationDisplayType.BALLOON) {
  fun createNotification(content: String, type: NotificationType): Notification = Notification(displayId, content, type)
  fun createNotification(title: String, content: String, type: NotificationType): Notification = Notification(displayId, title, content, type)
}

class NotificationGroupManager {
  fun getNotificationGroup(groupId: String): NotificationGroup = NotificationGroup(groupId)

  companion object {
    @JvmStatic fun getInstance(): NotificationGroupManager = NotificationGroupManager()
  }
}

/** Told when a link of a notification is clicked; the URL opening listener opens it in the browser (prints it here). */
fun interface NotificationListener {
  fun hyperlinkUpdate(notification: Notification, url: String)

  companion object {
    @JvmField val URL_OPENING_LISTENER: NotificationListener = NotificationListener { _, url -> println("[browser] $url") }
  }
}

/** A notification action that opens a URL in the browser (prints it here). */
class BrowseNotificationAction(text: String, val url: String) : NotificationAction(text) {
  override fun actionPerformed(e: com.intellij.openapi.actionSystem.AnActionEvent, notification: Notification) = println("[browser] $url")
}
