/*
 * Builds a centered, padded, scrollable layout from subclass-supplied content and optional buttons
 * while the object is being constructed, so subclasses shape it only through the two hooks below.
 */
package com.intellij.llmInstaller.ui

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.BottomGap
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.builder.Panel
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import javax.swing.JComponent
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
abstract class AIAssistantDisabledBasePanel(
  project: Project
) : AIAssistantBasePanel(project) {

  init {
    // Stack the content above the optional buttons and center the result inside a padded scroll pane
    val contentNode = applyMinimumToolWindowContentWidth(panel { createContent() })
    val buttons = createButtonsContent()
    
    // With no buttons the width-limited content is used directly, skipping the extra two-row
    // wrapper.
    val contentWithButtons = if (buttons == null) {
      contentNode
    }
    else {
      panel {
        row {
          cell(contentNode).align(AlignX.CENTER)
        }.bottomGap(BottomGap.SMALL)
        
        row {
          cell(buttons).align(AlignX.CENTER)
        }
      }
    }
    
    val fullContent = panel {
      row {
        // Centering on both axes in a resizable row keeps the block in the middle as the panel
        // grows.
        cell(contentWithButtons).align(Align.CENTER)
      }.resizableRow()
    }.also { it.border = JBUI.Borders.empty(20) } // Equal padding on all sides
    
    add(borderlessScrollPane(fullContent), BorderLayout.CENTER)
  }

  /**
   * Runs from init before subclass initializers, so overrides must not rely on subclass
   * properties.
   */
  protected abstract fun Panel.createContent()

  protected open fun createButtonsContent(): JComponent? = null

  override fun getDefaultComponent(): JComponent? = null
}
