// Stand-in for the AI core plug-in's settings helpers: its settings page cannot be opened here, and the user is always signed in.
package com.intellij.ml.llm.core.settings

import com.intellij.openapi.project.Project
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.Row
import javax.swing.JComponent

object LLMConfigurableUtils {
  /** The stand-in host has no settings dialog to open. */
  fun navigateToConfigurable(configurable: Class<*>) {}

  /** The stand-in's completion setting changes only from its own page, so there is nothing to follow. */
  fun listenToCompletionDisabled(panel: Panel) {}

  /** The button that would start the sign-in; the stand-in user is signed in, so it does nothing. */
  fun llmActivationButton(row: Row, projectProvider: (JComponent) -> Project?) {
    row.button("Activate") {}
  }
}
