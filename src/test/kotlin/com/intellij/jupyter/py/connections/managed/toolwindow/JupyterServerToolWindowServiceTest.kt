/*
 * Checks that a managed server's process handler gets a single log tab in the Jupyter tool window,
 * reused when the same server info starts twice. Each start runs a shell process that prints a
 * serving line and sleeps, so its output reaches the tab while the process lives. The test then
 * counts the tabs, waits for the text to reach the log, and expects one starting notification for
 * each start.
 */
package com.intellij.jupyter.py.connections.managed.toolwindow

import com.intellij.jupyter.core.jupyter.connections.managed.JupyterManagedServerProcessHandler
import com.intellij.jupyter.core.jupyter.connections.managed.JupyterRuntimeManagedServerInfo
import com.intellij.jupyter.core.jupyter.server.ui.getOrCreateJupyterToolWindow
import com.intellij.notification.Notifications
import com.intellij.openapi.components.service
import host.openProject
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import java.nio.file.Files
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.SwingUtilities
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class JupyterServerToolWindowServiceTest {
  @Test
  fun `a started managed server gets one log tab in the Jupyter tool window, reused when it starts again`() {
    val project = runBlocking { openProject(Files.createTempDirectory("managed").toFile()) }
    val config = JupyterRuntimeManagedServerInfo("managed-1", "Managed Jupyter server")
    // Notifications shown before this test are skipped by counting from this size.
    val shown = Notifications.Bus.shown.size
    // The sleep keeps the process alive for 3 s, so its output is read while the handler runs.
    fun start() = ProcessBuilder("sh", "-c", "echo 'Serving notebooks from /tmp'; sleep 3").start()
    val service = project.service<JupyterServerToolWindowService>()

    // The tab is set up before startNotify so the output goes into it from the start; both
    // handlers get the same config and must share one tab.
    repeat(2) { JupyterManagedServerProcessHandler(start(), "jupyter").also { service.setupTabInToolbar(it, config) }.startNotify() }

    val contents = getOrCreateJupyterToolWindow(project).contentManager.contents
    assertEquals(listOf("Managed Jupyter server"), contents.map { it.displayName })
    // The log is the text area viewed by the scroll pane at index 0 of the info component.
    val log = ((contents.single().component as JupyterManagedServerInfoComponent).getComponent(0) as JScrollPane).viewport.view as JTextArea
    val deadline = System.currentTimeMillis() + 5000
    // Pumps the UI queue until the text arrives or 5 s pass; the next assertion then shows the log
    // text on failure.
    while (!log.text.contains("Serving notebooks") && System.currentTimeMillis() < deadline) SwingUtilities.invokeAndWait {}
    assertTrue(log.text.contains("Serving notebooks from /tmp"), log.text)
    assertEquals(2, Notifications.Bus.shown.drop(shown).count { it.content.contains("Jupyter server is starting") })
  }
}
