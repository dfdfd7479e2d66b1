/*
 * Finds or registers the Jupyter tool window and reports a Jupyter server's start and end to the
 * user. One fixed id ties lookup and registration to the same window, which is created at the
 * bottom anchor on first request. Each server content tab gets a close listener bound to its
 * process handler. Start and end messages go to two notification groups: one gets a clickable
 * link, the other a plain message.
 */
package com.intellij.jupyter.core.jupyter.server.ui

import com.intellij.execution.process.KillableProcessHandler
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.jupyter.core.jupyter.notification.JupyterNotification
import com.intellij.notebooks.jupyter.core.icons.JupyterCoreIcons
import com.intellij.notification.BrowseNotificationAction
import com.intellij.notification.NotificationListener
import com.intellij.notification.NotificationType
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsSafe
import com.intellij.openapi.util.text.HtmlChunk
import com.intellij.openapi.wm.RegisterToolWindowTask
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowAnchor
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.content.Content
import org.jetbrains.annotations.Nls

/**
 * Shared by lookup and registration, so an existing window is found instead of being registered
 * twice.
 */
@NlsSafe
private const val JUPYTER_TOOL_WINDOW_ID: String = "Jupyter"

/**
 * Returns null until the window is registered; unlike getOrCreateJupyterToolWindow it never
 * registers one.
 */
fun getJupyterToolWindow(project: Project): ToolWindow? = ToolWindowManager.getInstance(project).getToolWindow(JUPYTER_TOOL_WINDOW_ID)

fun getOrCreateJupyterToolWindow(project: Project): ToolWindow {
  val toolWindowManager = ToolWindowManager.getInstance(project)

  // Try to get existing tool window
  var toolWindow = toolWindowManager.getToolWindow(JUPYTER_TOOL_WINDOW_ID)

  // If it doesn't exist, register it
  if (toolWindow == null) {
    toolWindow = toolWindowManager.registerToolWindow(
      RegisterToolWindowTask(
        id = JUPYTER_TOOL_WINDOW_ID,
        anchor = ToolWindowAnchor.BOTTOM,
        canCloseContent = true // allow users to close Jupyter session manually from ui
      )
    )
  }

  // The icon is set on every call, including for a window that already existed.
  toolWindow.setIcon(JupyterCoreIcons.JupyterToolWindow)
  return toolWindow
}

/**
 * Nothing is returned or stored here, so the effect rests on what the listener's constructor does
 * with content and handler.
 */
fun attachJupyterServerContentCloseListener(
  content: Content,
  project: Project,
  @Nls sessionName: String,
  handler: KillableProcessHandler,
) {
  // Register close handling using a custom listener
  JupyterServerContentCloseListener(content, project, sessionName, handler)
}

fun notifyJupyterServerStarted(project: Project, connectionParameters: JupyterConnectionParameters) {
  // The visible text is the ASCII URI, but the link target is httpParams.toUrl(), which can differ
  // from it.
  val initialUri = connectionParameters.uri.toASCIIString()
  val shareableUri = connectionParameters.httpParams.toUrl()
  // This plain-text version goes to the event log group; the same key filled with an anchor tag
  // serves the clickable notification.
  val message = JupyterBundle.message("jupyter.server.started.at", initialUri)
  val html200 = HtmlChunk.tag("a").attr("href", shareableUri).addText(initialUri).toString()
  val messageWithURL = JupyterBundle.message("jupyter.server.started.at", html200)
  JupyterNotification.JUPYTER_NOTIFICATION_GROUP.createNotification(messageWithURL, NotificationType.INFORMATION).setListener(NotificationListener.URL_OPENING_LISTENER)
    .notify(project)
  JupyterNotification.EVENT_LOG_NOTIFICATION_GROUP.createNotification(message, NotificationType.INFORMATION).addAction(BrowseNotificationAction(JupyterBundle.message("Jupyter.open.in.browser"), shareableUri))
    .notify(project)
}

fun notifyJupyterServerTerminated(project: Project, isDestroyed: Boolean) {
  // True yields the stopped message and false the detached one.
  val message: String = when (isDestroyed) {
    true -> JupyterBundle.message("jupyter.server.stopped")
    false -> JupyterBundle.message("jupyter.server.detached")
  }
  listOf(JupyterNotification.JUPYTER_NOTIFICATION_GROUP, JupyterNotification.EVENT_LOG_NOTIFICATION_GROUP)
    .forEach { group ->
      group.createNotification(message, NotificationType.INFORMATION).notify(project)
    }
}
