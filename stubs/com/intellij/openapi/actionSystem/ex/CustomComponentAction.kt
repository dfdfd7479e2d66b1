// Stand-in for the IDE's actions that show as a component of their own in a toolbar.
package com.intellij.openapi.actionSystem.ex

import com.intellij.openapi.actionSystem.Presentation
import javax.swing.JComponent

interface CustomComponentAction {
  fun createCustomComponent(presentation: Presentation, place: String): JComponent

  companion object {
    /** The client property of a presentation that holds the component made for it. */
    @JvmField val COMPONENT_KEY: com.intellij.openapi.util.Key<JComponent> = com.intellij.openapi.util.Key.create("customComponent")
  }
}
