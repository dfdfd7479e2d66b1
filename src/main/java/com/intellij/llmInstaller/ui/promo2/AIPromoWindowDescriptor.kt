/*
 * Holds everything the onboarding promo window displays as plain data. The companion's
 * activation() builds the one filled-in variant from bundle messages and the assistant's branding.
 */
package com.intellij.llmInstaller.ui.promo2

import com.intellij.llmInstaller.LLMInstallerAIAssistantBranding
import com.intellij.llmInstaller.LLMInstallerBundle
import com.intellij.llmInstaller.api.AiPluginCoreConstants
import javax.swing.Icon

/**
 * The texts of the promo window: title, reasons to try AI, footnotes and the link under them.
 */
internal data class AIPromoWindowDescriptor(
  val activation: Boolean,
  val titleIcon: Icon?,
  val title: String,
  val subTitle: String,
  val reasons: List<Reason>,
  val footnotes: List<String>,
  val actionComment: ActionComment,
) {
  /**
   * One bullet of the reasons list; isNew flags it, and in activation() only the agent reason has
   * the flag.
   */
  data class Reason(val name: String, val isNew: Boolean = false)

  /**
   * Text of the line under the footnotes, the text of its link and the link's target.
   */
  data class ActionComment(val text: String, val linkText: String, val link: String)

  /**
   * activation() builds a new descriptor on each call: activation is true, three reasons in the
   * order completion, chat, agent, one footnote, and the plans page as the link.
   */
  companion object {
    /** The promo of the AI plug-in's activation, as the onboarding shows it. */
    fun activation(): AIPromoWindowDescriptor = AIPromoWindowDescriptor(
      activation = true,
      titleIcon = LLMInstallerAIAssistantBranding.Logo48Colored,
      title = LLMInstallerBundle.message("promo2.title", LLMInstallerAIAssistantBranding.Name),
      subTitle = LLMInstallerBundle.message("promo2.subtitle"),
      reasons = listOf(
        Reason(LLMInstallerBundle.message("promo2.reason.completion")),
        Reason(LLMInstallerBundle.message("promo2.reason.chat")),
        Reason(LLMInstallerBundle.message("promo2.reason.agent"), isNew = true),
      ),
      footnotes = listOf(LLMInstallerBundle.message("promo2.footnote")),
      actionComment = ActionComment("", LLMInstallerBundle.message("promo2.plans.link"), AiPluginCoreConstants.landingPlansAugmented),
    )
  }
}
