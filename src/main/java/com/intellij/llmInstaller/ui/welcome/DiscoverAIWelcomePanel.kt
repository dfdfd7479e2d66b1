/*
 * Builds the welcome guide's content as a UI DSL panel: a title and then titled blocks, each with
 * an icon and a list of feature descriptors. Each build first empties the project's ordered
 * feature navigation list, so a rebuild starts from an empty list.
 */
package com.intellij.llmInstaller.ui.welcome

import com.intellij.llmInstaller.LLMIcons
import com.intellij.llmInstaller.LLMInstallerAIAssistantBranding
import com.intellij.llmInstaller.LLMInstallerBundle
import com.intellij.llmInstaller.ui.welcome.features.AskAboutCodeDescriptor
import com.intellij.llmInstaller.ui.welcome.features.CodeGenerationDescriptor
import com.intellij.llmInstaller.ui.welcome.features.ExplainRuntimeErrorDescriptor
import com.intellij.llmInstaller.ui.welcome.features.GenerateCommitMessagesDescriptor
import com.intellij.llmInstaller.ui.welcome.features.WelcomeFeatureDescriptor
import com.intellij.llmInstaller.ui.welcome.features.WriteDocumentationDescriptor
import com.intellij.openapi.project.Project
import com.intellij.ui.dsl.builder.panel
import com.intellij.util.ui.JBUI
import javax.swing.JComponent

/**
 * The full welcome guide: every feature, grouped into coding, chat and agent features.
 */
internal class DiscoverAIWelcomePanel(project: Project) : BaseWelcomePanel(project) {
  /**
   * Runs again on every rebuild, and the clearFeatures call comes before any block is built.
   */
  override fun createContent(): JComponent {
    WelcomeFeaturesOrderedNavigationService.getInstance(project).clearFeatures()
    return panel {
      // The title includes the assistant's branded name.
      title(LLMInstallerBundle.message("welcome.discover.title", LLMInstallerAIAssistantBranding.Name))
      // Coding block, holding code generation, documentation and commit messages in that order.
      featuresBlock(LLMInstallerBundle.message("welcome.discover.block.code"), LLMIcons.Login.FeatureCodeBlock,
                    listOf(CodeGenerationDescriptor, WriteDocumentationDescriptor, GenerateCommitMessagesDescriptor))
      // Chat block, holding questions about code and explanations of runtime errors.
      featuresBlock(LLMInstallerBundle.message("welcome.discover.block.chat"), LLMIcons.Login.FeatureComment,
                    listOf(AskAboutCodeDescriptor, ExplainRuntimeErrorDescriptor))
    }.apply { border = JBUI.Borders.empty(0, 20) }
  }

  /**
   * Returns null, so no component in the guide is named for the default focus.
   */
  override fun getDefaultComponent(): JComponent? = null

  /**
   * agentDescriptors() returns a new list on each call, holding code generation, asking about code
   * and explaining runtime errors, in that order.
   */
  companion object {
    /** The features the guide leads with where the agent's work is the point (DataSpell). */
    fun agentDescriptors(): List<WelcomeFeatureDescriptor> =
      listOf(CodeGenerationDescriptor, AskAboutCodeDescriptor, ExplainRuntimeErrorDescriptor)
  }
}
