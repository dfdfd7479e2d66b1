package com.intellij.llmInstaller.ui

import com.intellij.openapi.project.Project
import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel

/**
 * A panel of the AI Assistant tool window: a border layout whose default component gets the focus.
 */
abstract class AIAssistantBasePanel(protected val project: Project) : JPanel(BorderLayout()) {
  /**
   * Null when no component should take the focus.
   */
  abstract fun getDefaultComponent(): JComponent?
}
