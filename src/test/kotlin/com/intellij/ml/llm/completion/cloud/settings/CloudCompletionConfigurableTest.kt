/*
 * Checks the cloud completion settings page. Unchecking its enable box turns cloud completion off
 * both in the settings and in the cloud plug-in description. Typing into its single text field
 * stores the ignored-extension pattern. The finally block checks the box again and clears the
 * field.
 */
package com.intellij.ml.llm.completion.cloud.settings

import com.intellij.ml.inline.completion.impl.MLCompletionPluginDescription
import com.intellij.ml.llm.completion.cloud.CloudCompletionPluginDescription
import com.intellij.ml.llm.completion.impl.CloudCompletionSettingsImpl
import com.intellij.ml.llm.core.settings.LLMSettingsManager
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBTextField
import host.SettingsPages
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import java.awt.Container
import org.junit.jupiter.api.Test

class CloudCompletionConfigurableTest {
  /**
   * Collects every component in the tree depth-first, each parent before its children.
   */
  private fun Container.all(): List<java.awt.Component> = components.flatMap { listOf(it) + ((it as? Container)?.all() ?: emptyList()) }

  @Test
  fun `the settings page switches cloud completion (its plug-in description follows) and sets the ignored extensions`() {
    val component = SettingsPages.byId(null, "ml.llm.cloud.completion")!!.createComponent()!! as Container
    // Picks the first enabled checkbox with this label, so a disabled box with the same text is
    // skipped.
    val enable = component.all().filterIsInstance<JBCheckBox>().first { it.text == "Enable cloud completion" && it.isEnabled }
    // The page must contain exactly one JBTextField, or single() throws.
    val extensions = component.all().filterIsInstance<JBTextField>().single()
    try {
      enable.isSelected = false
      assertFalse(CloudCompletionSettingsImpl.isEnabled)
      // Only one plug-in description may be a CloudCompletionPluginDescription, and it must follow
      // the enable box.
      assertFalse(MLCompletionPluginDescription.all().single { it is CloudCompletionPluginDescription }.isCompletionEnabled)
      extensions.text = "md; txt"
      // The text is expected in the settings state exactly as typed, separators included.
      assertEquals("md; txt", LLMSettingsManager.getInstance().state.ignoredCompletionExtensions)
    }
    finally {
      enable.isSelected = true
      extensions.text = ""
    }
  }
}
