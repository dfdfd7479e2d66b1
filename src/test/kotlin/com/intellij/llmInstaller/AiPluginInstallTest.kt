/*
 * Runs installAiPlugin against a local marketplace server that serves plug-ins from a folder. Each
 * listener callback is recorded as a string, so a test can compare the whole sequence of events.
 * install points the plug-in host and install path at the server and at a new temporary folder
 * through system properties. It then runs the installation, and afterwards stops the server and
 * clears both properties whatever happened. One test offers the AI plug-in's descriptor and
 * expects "started" then a success with no restart. The other test offers an empty folder and
 * expects "started" then "not found".
 */
package com.intellij.llmInstaller

import com.intellij.ide.plugins.PluginInstaller
import com.intellij.ide.plugins.PluginManager
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.llmInstaller.api.AiPluginCoreConstants
import com.intellij.openapi.progress.util.ProgressIndicatorBase
import java.io.File
import java.nio.file.Files
import marketplace.MarketplaceServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class AiPluginInstallTest {
  private fun install(pluginsDir: File): List<String> {
    val server = MarketplaceServer(pluginsDir).start()
    // These properties are set before installAiPlugin runs, so the installation reads from this
    // server and writes into a fresh temporary folder.
    System.setProperty("idea.plugins.host", server.url)
    System.setProperty("idea.plugins.path", Files.createTempDirectory("installed").toString())
    val events = mutableListOf<String>()
    try {
      installAiPlugin(ProgressIndicatorBase(), object : AiPluginInstallationListener {
        override fun onInstallStarted() { events += "started" }
        override fun onInstallSuccess(restartNeeded: Boolean) { events += "success restart=$restartNeeded" }
        // Only the exception's text is kept, so a failure shows up in the asserted list instead of
        // escaping the test.
        override fun onInstallError(isLoadingStage: Boolean, isShowError: Boolean, e: Exception?) { events += "error $e" }
        override fun onPluginNotFound() { events += "not found" }
      })
    }
    finally {
      server.stop()
      System.clearProperty("idea.plugins.host")
      System.clearProperty("idea.plugins.path")
    }
    return events
  }

  @Test
  fun `the AI plug-in is downloaded from the marketplace and installed`() {
    val offered = Files.createTempDirectory("marketplace").toFile()
    // The id written here must equal AiPluginCoreConstants.LLM_PLUGIN_ID, because the test then
    // checks that id as installed.
    File(offered, "com.intellij.ml.llm.core/META-INF").mkdirs()
    File(offered, "com.intellij.ml.llm.core/META-INF/plugin.xml").writeText("<idea-plugin><id>com.intellij.ml.llm.core</id><name>AI Assistant</name></idea-plugin>")
    try {
      assertEquals(listOf("started", "success restart=false"), install(offered))
      assertTrue(PluginManager.isPluginInstalled(AiPluginCoreConstants.LLM_PLUGIN_ID))
    }
    finally {
      // Every loaded plug-in with the AI id is removed, so the empty-marketplace test, which
      // asserts nothing is installed, is not affected by this one.
      PluginManagerCore.plugins.filter { it.pluginId == AiPluginCoreConstants.LLM_PLUGIN_ID }.forEach { PluginInstaller.uninstall(it) }
    }
  }

  @Test
  fun `a marketplace without the plug-in gives not found, and nothing is installed`() {
    assertEquals(listOf("started", "not found"), install(Files.createTempDirectory("empty").toFile()))
    assertFalse(PluginManager.isPluginInstalled(AiPluginCoreConstants.LLM_PLUGIN_ID))
  }
}
