/*
 * Checks which panel the AIAssistant tool window shows for each state of the AI plug-in. With no
 * plug-in installed, it shows the install wizard. With a disabled plug-in, it shows the enable
 * panel. aiTestProject is also used by the other tests under this package. It makes a temporary
 * folder with the given subfolders and opens it as a project. The disabled-plug-in test installs a
 * descriptor, checks the panel and enables the plug-in. It uninstalls the descriptor in finally,
 * so later tests again see no plug-in.
 */
package com.intellij.llmInstaller

import com.intellij.ide.plugins.IdeaPluginDescriptor
import com.intellij.ide.plugins.PluginInstaller
import com.intellij.llmInstaller.api.AiPluginCoreConstants
import com.intellij.llmInstaller.ui.wizard.LLMInstallerPluginDisabledPanel
import com.intellij.llmInstaller.ui.wizard.LLMInstallerWizardPanel
import com.intellij.openapi.project.Project
import host.createToolWindow
import host.openProject
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** A new project folder, opened as the start opens one. */
fun aiTestProject(vararg files: String): Project {
  val dir = Files.createTempDirectory("ai").toFile()
  // Each name becomes a directory, with any parents, so passing ".idea" gives the project a
  // settings folder; AudienceTest relies on this to tell a known project from a new one.
  files.forEach { java.io.File(dir, it).mkdirs() }
  return runBlocking { openProject(dir) }
}

class AIAssistantToolWindowTest {
  /**
   * single() fails the test if the window holds zero or several contents, and !! fails it if no
   * tool window was created.
   */
  private fun content(project: Project) = runBlocking { createToolWindow(project, "AIAssistant") }!!.contentManager.contents.single().component

  @Test
  fun `without the AI plug-in the tool window shows the install wizard`() {
    assertInstanceOf(LLMInstallerWizardPanel::class.java, content(aiTestProject()))
  }

  @Test
  fun `a disabled AI plug-in gets the enable panel, whose enabling turns it on`() {
    val descriptor = IdeaPluginDescriptor(AiPluginCoreConstants.LLM_PLUGIN_ID, "AI Assistant", emptySet(), isEnabled = false)
    PluginInstaller.install(descriptor)
    try {
      assertTrue(isLLMPluginDisabled())
      assertInstanceOf(LLMInstallerPluginDisabledPanel::class.java, content(aiTestProject()))
      assertTrue(enableLLMPlugin())
      assertFalse(isLLMPluginDisabled())
    }
    finally {
      // This runs even after a failed assertion, so the installed descriptor cannot leak into the
      // wizard test, which expects no plug-in.
      PluginInstaller.uninstall(descriptor)
    }
  }
}
