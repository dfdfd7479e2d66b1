package com.intellij.llmInstaller.ui.welcome

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry
import com.intellij.ui.jcef.JBCefApp
import org.jetbrains.annotations.ApiStatus

/**
 * An extension for the AI Assistant welcome feature.
 *
 * @see [EP_NAME]
 */
@ApiStatus.Experimental
interface AIAssistantWelcomeExtension {
  fun isAvailable(): Boolean

  /**
   * Creates the welcome panel for discovering the AI features.
   */
  fun createDiscoverAI(project: Project): BaseWelcomePanel

  companion object {
    val EP_NAME: ExtensionPointName<AIAssistantWelcomeExtension> =
      ExtensionPointName.create("com.intellij.llmInstaller.aiAssistantWelcomeExtension")

    /**
     * The first registered extension, or a default one if none is registered.
     *
     * @see EP_NAME
     */
    val extension: AIAssistantWelcomeExtension
      get() = EP_NAME.extensionList.getOrNull(0) ?: DefaultAIAssistantWelcomeExtension()
  }

  private class DefaultAIAssistantWelcomeExtension : AIAssistantWelcomeExtension {
    override fun isAvailable(): Boolean {
      // Both the registry flag and JCEF support are required. Without JCEF this returns false even
      // when the flag is on.
      return Registry.`is`("llm.welcome.guide") && JBCefApp.isSupported()
    }

    override fun createDiscoverAI(project: Project): BaseWelcomePanel {
      val result = DiscoverAIWelcomePanel(project)

      // The header is built here while onDiscoverAll is still null, so this panel shows the
      // caption instead of the link.
      result.init()
      return result
    }
  }
}
