/*
 * Tests the Jupyter servers settings page and the action that opens it. The first test opens the
 * page without and then with a licence stamp. It walks the Swing component tree with `all` to find
 * the add button and the new server's text fields, then drives `apply` through a bad name, an
 * unreachable URL and, when a real server URL is given, a wrong and a right token. The second test
 * binds a managed server to a notebook, runs the settings action with stdout captured, and checks
 * that the printed page shows that server selected. Licence stamps and server configs are
 * application-wide state, so each test undoes its changes in a finally block.
 */
package com.intellij.jupyter.py.connections.configurable

import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterConfiguredServerConfig
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterManagedServerConfig
import com.intellij.jupyter.py.connections.actions.OpenJupyterSettingsAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.project.Project
import com.intellij.ui.LicensingFacade
import com.intellij.ui.components.JBTextField
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.awt.Component
import java.awt.Container
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.io.File
import java.net.URI
import javax.swing.JButton
import javax.swing.text.JTextComponent

class JupyterServersConfigurableTest {
  @TempDir
  lateinit var dir: File

  /**
   * Flattens a component tree depth first, the root before its children; a component that is not a
   * Container contributes only itself.
   */
  private fun all(c: Component): List<Component> = listOf(c) + ((c as? Container)?.components?.flatMap { all(it) } ?: emptyList())

  /**
   * createComponent must run before reset, as reset loads the saved servers into the components
   * just built; the non-null assertion fails the test if the page gives no component.
   */
  private fun open(page: JupyterServersConfigurable): Component = page.createComponent()!!.also { page.reset() }

  @Test
  fun `the servers page adds a configured server only when paid and saves it once the server accepts it`() {
    val project = Project(dir.path)
    val unpaid = open(JupyterServersConfigurable(project))
    // With no stamp only the managed server is listed, starred as selected; the page description
    // is the assertion message, so a failure prints the whole page.
    assertTrue(host.describeComponent(unpaid).contains("[*Managed server (managed)]"), host.describeComponent(unpaid))
    assertTrue(all(unpaid).none { it is JButton && it.text == "Add Jupyter Server" })

    // The stamp is application-wide; the finally block clears it so later tests run unpaid.
    LicensingFacade.getInstance()!!.confirmationStamps["PJUPYTER"] = "test licence"
    try {
      val page = JupyterServersConfigurable(project)
      val component = open(page)
      assertTrue(all(component).any { it is JButton && it.text == "Add Jupyter Server" })
      // A new configured server starts with the default name and URL matched below, which is how
      // its two fields are picked out of the tree.
      page.createNewConfigured()
      assertTrue(page.isModified)
      val fields = all(component).filterIsInstance<JTextComponent>()
      val name = fields.first { it.text == "Configured server" }
      val url = fields.first { it.text == "http://localhost:8888/" } as JBTextField

      name.text = "my:server"
      // The colon is one of the forbidden name characters listed in the message, so apply refuses
      // before any connection is tried.
      assertEquals("The name must not be blank nor contain < > : \" / \\ | ? *", assertThrows<ConfigurationException> { page.apply() }.message)
      name.text = "lab"
      // The test relies on nothing listening on port 1 of the loopback address, so apply fails on
      // connecting and no server named lab is saved.
      url.text = "http://127.0.0.1:1/"
      assertThrows<ConfigurationException> { page.apply() }
      assertTrue(JupyterConnectionSettingsManager.getInstance().getAll().none { it.name == "lab" })

      val serverUrl = System.getProperty("jupyter.managed.server.url").orEmpty()
      // Without a real server the rest is skipped; the return still runs the finally block,
      // clearing the stamp.
      if (serverUrl.isEmpty()) return
      // Only the token value in the query changes, keeping host and port, so the failure comes
      // from the server rejecting the token with 403.
      url.text = serverUrl.replace(Regex("token=[^&]*"), "token=wrong")
      assertTrue(assertThrows<ConfigurationException> { page.apply() }.message!!.contains("403"))
      url.text = serverUrl
      page.apply()
      val saved = JupyterConnectionSettingsManager.getInstance().getAll().filterIsInstance<JupyterConfiguredServerConfig>().single { it.name == "lab" }
      assertEquals(URI(serverUrl).rawQuery.substringAfter("token="), saved.token)
      assertEquals(URI(serverUrl).resolve("/"), saved.uri)
    }
    finally {
      LicensingFacade.getInstance()!!.confirmationStamps.clear()
    }
  }

  @Test
  fun `the settings action of the server chooser opens the page with the notebook's server selected`() {
    val project = Project(dir.path)
    // The file holds only "{}"; it is written first so the local file system can find it as a
    // virtual file.
    val file = LocalFileSystem.getInstance().findFileByIoFile(File(dir, "n.ipynb").apply { writeText("{}") })!!
    val manager = JupyterConnectionSettingsManager.getInstance()
    val second = JupyterManagedServerConfig.new("Second")
    manager.addOrUpdateConfig(second)
    // Binding Second to this file is what the action must read back as the notebook's selected
    // server.
    manager.setConfigForFile(file, second)
    val out = ByteArrayOutputStream()
    val stdout = System.out
    // The opened page is checked through what it prints, so stdout is captured with autoflush and
    // restored in finally even if the action throws.
    System.setOut(PrintStream(out, true))
    try {
      // The data context looks keys up in a map keyed by data key names; any other key yields
      // null.
      OpenJupyterSettingsAction().actionPerformed(AnActionEvent({ mapOf(CommonDataKeys.PROJECT.name to project, CommonDataKeys.VIRTUAL_FILE.name to file)[it] }))
    }
    finally {
      System.setOut(stdout)
      // Removing the config undoes the global settings change for the tests that follow.
      manager.removeConfig(project, second)
    }
    // The star marks the selected entry in the server list, and the name field must hold Second.
    assertTrue(out.toString().contains("*Second (managed)"), out.toString())
    assertTrue(out.toString().contains("text field: Second"), out.toString())
  }
}
