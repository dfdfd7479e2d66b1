/*
 * Tests the AI hub actions in opened projects. The popup action is visible in a fresh project and
 * hidden once a .noai file exists in the project's base folder. Each check uses a new event, so
 * the earlier presentation does not carry over. Discover Features is fetched by its registered id,
 * then updated and performed on the Swing event thread. Afterwards, the AIAssistant tool window's
 * single content must contain the welcome guide panel, and the installer wizard panel must be
 * found for the project.
 */
package com.intellij.llmInstaller.ui.hub

import com.intellij.llmInstaller.aiTestProject
import com.intellij.llmInstaller.ui.LLMInstallerUIUtil
import com.intellij.llmInstaller.ui.welcome.DiscoverAIWelcomePanel
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.util.ui.UIUtil
import java.io.File
import javax.swing.JComponent
import javax.swing.SwingUtilities
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class AIHubTest {
  /**
   * The data context answers only the project key, so the actions see a project and nothing else.
   */
  private fun event(project: Project) = AnActionEvent(DataContext { if (it == CommonDataKeys.PROJECT.name) project else null })

  @Test
  fun `the hub shows in a project unless its marker file turns AI off`() {
    val project = aiTestProject()
    val enabled = event(project).also { AIHubPopupAction().update(it) }
    assertTrue(enabled.presentation.isEnabledAndVisible)
    File(project.basePath, ".noai").createNewFile()
    val disabled = event(project).also { AIHubPopupAction().update(it) }
    assertFalse(disabled.presentation.isEnabledAndVisible)
  }

  @Test
  fun `Discover Features opens the welcome guide in the tool window`() {
    val project = aiTestProject()
    // invokeAndWait blocks until the action has run on the event thread, so the tool window
    // content read afterwards already reflects it.
    SwingUtilities.invokeAndWait {
      val action = ActionManager.getInstance().getAction("AIHubDiscoverFeatures")!!
      val event = event(project)
      action.update(event)
      assertTrue(event.presentation.isEnabled)
      action.actionPerformed(event)
    }
    val content = ToolWindowManager.getInstance(project).getToolWindow("AIAssistant")!!.contentManager.contents.single().component
    // The welcome panel may sit anywhere inside the content, so the component tree is searched
    // instead of checking the content's own type.
    assertNotNull(UIUtil.findComponentOfType(content as JComponent, DiscoverAIWelcomePanel::class.java))
    assertNotNull(LLMInstallerUIUtil.getLLMInstallerWizardPanel(project))
  }
}
