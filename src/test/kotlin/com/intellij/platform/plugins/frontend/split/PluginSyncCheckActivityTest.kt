/*
 * Runs the plugin sync check at project start, with the frontend controller on and an empty
 * temporary backend folder. It then follows the offered notification to its action and checks that
 * the backend ends up with the same plugin ids as the client. Both system properties are set
 * before the project opens and cleared in finally so that later tests start without them.
 */
package com.intellij.platform.plugins.frontend.split

import com.intellij.notification.Notifications
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.platform.plugins.shared.split.BackendPluginModelApi
import host.Host
import host.openProject
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class PluginSyncCheckActivityTest {
  @Test
  fun `the start check offers the client's plugins to an empty backend and the sync installs them there`() = runBlocking {
    System.setProperty("ide.frontend.controller", "true")
    System.setProperty("plugins.backend.path", Files.createTempDirectory("backend").toString())
    try {
      openProject(Files.createTempDirectory("sync").toFile())
      Host.awaitBackgroundWork()
      // Takes the latest Plugins Sync notification shown once the start check's background work
      // has settled.
      val notification = Notifications.Bus.shown.last { it.groupId == "Plugins Sync" }
      val clientIds = ClientPluginSetSnapshot().getPlugins().map { it.pluginId }.toSet()
      assertTrue(clientIds.isNotEmpty())
      // The message opens with the count in singular or plural, for example "3 plugins are".
      assertTrue(notification.content.startsWith(if (clientIds.size == 1) "1 plugin is" else "${clientIds.size} plugins are"), notification.content)

      notification.actions.single().actionPerformed(AnActionEvent(DataContext { null }))
      // awaitBackgroundWork is called three times so that work started by earlier background work
      // is also awaited.
      repeat(3) { Host.awaitBackgroundWork() }
      // The plugins are compared as sets of ids, so their order does not matter.
      assertEquals(clientIds, BackendPluginModelApi.getInstance().getInstalledPlugins().map { it.pluginId }.toSet())
    }
    finally {
      System.clearProperty("ide.frontend.controller")
      System.clearProperty("plugins.backend.path")
    }
  }
}
