/*
 * Checks that closing a server tab in the Jupyter tool window stops the attached process and posts
 * a notification. A real 30-second sleep process is wrapped in a KillableProcessHandler and tied
 * to a new content through attachJupyterServerContentCloseListener. Removing the content must end
 * the process within five seconds, well before it would exit by itself.
 */
package com.intellij.jupyter.core.jupyter.server.ui

import com.intellij.execution.process.KillableProcessHandler
import com.intellij.notification.Notifications
import com.intellij.ui.content.ContentFactory
import host.openProject
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import javax.swing.JPanel
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class JupyterServerToolWindowTest {
  @Test
  fun `closing the tab of a server in the Jupyter tool window stops the server and says so`() {
    val project = runBlocking { openProject(Files.createTempDirectory("tw").toFile()) }
    val toolWindow = getOrCreateJupyterToolWindow(project)
    // A second lookup must return the same window that was just created.
    assertEquals(toolWindow, getJupyterToolWindow(project))
    val process = ProcessBuilder("sleep", "30").start()
    val content = ContentFactory.getInstance().createContent(JPanel(), "server", false)
    toolWindow.contentManager.addContent(content)
    attachJupyterServerContentCloseListener(content, project, "server", KillableProcessHandler(process, "sleep 30"))
    val shown = Notifications.Bus.shown.size

    // true asks the content manager to dispose the content it removes.
    toolWindow.contentManager.removeContent(content, true)
    // waitFor returns false on timeout, so a process still alive after five seconds fails here.
    assertTrue(process.waitFor(5, TimeUnit.SECONDS))
    assertTrue(Notifications.Bus.shown.drop(shown).any { it.content == "The Jupyter server was stopped" })
  }
}
