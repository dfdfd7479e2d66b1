package com.intellij.llmInstaller.ui.hub

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

/**
 * What the AI hub popup shows: the installed AI plug-in registers its own; without one the installer's hub lists its
 * actions.
 */
interface AIAssistantHubExtension {
  fun getContentActionGroup(project: Project): ActionGroup

  fun updatePresentation(project: Project, presentation: Presentation) {}

  companion object {
    val EP_NAME: ExtensionPointName<AIAssistantHubExtension> = ExtensionPointName.create("com.intellij.llmInstaller.aiAssistantHubExtension")

    /**
     * The first registered extension wins; the installer's own hub is used only when no plug-in
     * registers one.
     */
    fun getExtension(): AIAssistantHubExtension = EP_NAME.extensionList.firstOrNull() ?: InstallerHubExtension
  }

  private object InstallerHubExtension : AIAssistantHubExtension {
    /**
     * Requires the action registered under INSTALLER_GROUP_ID to be an ActionGroup; anything else
     * fails the cast at runtime.
     */
    override fun getContentActionGroup(project: Project): ActionGroup =
      ActionManager.getInstance().getAction(INSTALLER_GROUP_ID) as ActionGroup
  }
}

/** The group of the installer's hub actions in plugin.xml. */
const val INSTALLER_GROUP_ID: String = "AIHubInstallerGroup"
