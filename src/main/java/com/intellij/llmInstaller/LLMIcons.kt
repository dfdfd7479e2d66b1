package com.intellij.llmInstaller

import com.intellij.openapi.util.IconLoader
import javax.swing.Icon

/**
 * Icons of the installer UI; the welcome texts refer to them by the class name and field path.
 */
object LLMIcons {
  /**
   * Texts name these fields by path, e.g. LLMIcons.Login.FeatureDocs, so renaming a field breaks
   * those texts.
   */
  @JvmField val NewBadge: Icon = load("icons/newBadge.svg")

  object Login {
    @JvmField val FeatureContext: Icon = load("icons/login/featureContext.svg")
    @JvmField val FeatureComment: Icon = load("icons/login/featureComment.svg")
    @JvmField val FeatureCodeBlock: Icon = load("icons/login/featureCodeBlock.svg")
    @JvmField val FeatureAnswer: Icon = load("icons/login/featureAnswer.svg")
    @JvmField val FeatureDocs: Icon = load("icons/login/featureDocs.svg")
  }

  object Hub {
    @JvmField val Toolbar: Icon = load("icons/hub/toolbar.svg")
  }

  /**
   * Paths resolve through LLMIcons' class loader.
   */
  private fun load(path: String): Icon = IconLoader.getIcon(path, LLMIcons::class.java)
}

/**
 * The AI assistant's name and branding images, as the installer shows them before the plug-in is there.
 */
object LLMInstallerAIAssistantBranding {
  const val Name: String = "AI Assistant"

  /**
   * Loaded through the LLMIcons class, so the same resources are found as for its own icons.
   */
  @JvmField val LogoToolWindow: Icon = IconLoader.getIcon("icons/branding/logoToolWindow.svg", LLMIcons::class.java)
  @JvmField val LogoFull: Icon = IconLoader.getIcon("icons/branding/logoFull.svg", LLMIcons::class.java)
  @JvmField val Logo48Colored: Icon = IconLoader.getIcon("icons/branding/logo48Colored.svg", LLMIcons::class.java)
  @JvmField val ToolwindowBackground: Icon = IconLoader.getIcon("icons/branding/toolwindowBackground.svg", LLMIcons::class.java)
  @JvmField val PromoBackground: Icon = IconLoader.getIcon("icons/branding/promoBackground.svg", LLMIcons::class.java)
}
