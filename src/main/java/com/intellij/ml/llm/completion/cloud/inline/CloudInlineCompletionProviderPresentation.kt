/*
 * Supplies the tooltip for cloud inline completions: the platform's default provider tooltip, with
 * a localized comment naming the plugin and two actions.
 */
package com.intellij.ml.llm.completion.cloud.inline

import com.intellij.codeInsight.inline.completion.InlineCompletionProviderPresentation
import com.intellij.codeInsight.inline.completion.tooltip.InlineCompletionTooltipFactory
import com.intellij.ml.inline.completion.impl.inline.MLCompletionGoToSettingsAction
import com.intellij.ml.inline.completion.impl.inline.MLCompletionSwitchInlineHintAction
import com.intellij.ml.llm.completion.cloud.CloudCompletionBundle
import com.intellij.ml.llm.completion.impl.CloudCompletionUtilsImpl
import com.intellij.openapi.project.Project
import javax.swing.JComponent

internal object CloudInlineCompletionProviderPresentation : InlineCompletionProviderPresentation {
  /**
   * A new tooltip and new action instances are built on each call, and the nullable project goes
   * unchanged to the settings action.
   */
  override fun getTooltip(project: Project?): JComponent = InlineCompletionTooltipFactory.defaultProviderTooltip(
    CloudCompletionBundle.message("completion.cloud.tooltip.comment", CloudCompletionUtilsImpl.getPluginName()),
    null,
    MLCompletionGoToSettingsAction(project),
    MLCompletionSwitchInlineHintAction(),
  )
}
