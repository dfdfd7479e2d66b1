/*
 * Watches the Jupyter tool window's content manager from construction on. When the tab [content]
 * is removed while its server process still runs, it kills the process through [handler] and
 * reports the termination. Without a tool window no listener is registered.
 */
package com.intellij.jupyter.core.jupyter.server.ui

import com.intellij.execution.process.KillableProcessHandler
import com.intellij.openapi.project.Project
import com.intellij.ui.content.Content
import com.intellij.ui.content.ContentManagerEvent
import com.intellij.ui.content.ContentManagerListener
import org.jetbrains.annotations.Nls

/** Stops the Jupyter server that a tab of the Jupyter tool window shows when the user closes the tab. */
class JupyterServerContentCloseListener(
  private val content: Content,
  private val project: Project,
  @Nls private val sessionName: String,
  private val handler: KillableProcessHandler,
) {
  init {
    getJupyterToolWindow(project)?.contentManager?.addContentManagerListener(object : ContentManagerListener {
      override fun contentRemoved(event: ContentManagerEvent) {
        // The check is by identity, so only this listener's own tab counts; an already terminated
        // process is neither destroyed again nor reported.
        if (event.content === content && !handler.isProcessTerminated) {
          handler.destroyProcess()
          notifyJupyterServerTerminated(project, isDestroyed = true)
        }
      }
    })
  }

  override fun toString(): String = "JupyterServerContentCloseListener($sessionName)"
}
