// Stand-in for the IDE's suggestion tooltips: a comment line and the actions offered.
package com.intellij.codeInsight.inline.completion.tooltip

import com.intellij.openapi.actionSystem.AnAction
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

object InlineCompletionTooltipFactory {
  @JvmStatic
  fun defaultProviderTooltip(comment: String, icon: Icon?, vararg actions: AnAction): JComponent =
    JPanel().apply {
      add(JLabel(comment, icon, JLabel.LEADING))
      // Actions show as plain labels that cannot be clicked, unlike the IDE's tooltip.
      actions.forEach { add(JLabel(it.templatePresentation.text ?: "")) }
    }

  @JvmStatic
  fun defaultProviderTooltip(name: String, comment: String, icon: Icon?, actions: Array<AnAction>): JComponent =
    defaultProviderTooltip("$name: $comment", icon, *actions)
}
