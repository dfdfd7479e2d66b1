// Stand-in for the IDE's toolbar buttons.
package com.intellij.openapi.actionSystem.impl

import com.intellij.openapi.actionSystem.AnAction
import javax.swing.JButton

open class ActionButton(val action: AnAction) : JButton(action.templatePresentation.text)

open class ActionButtonWithText(action: AnAction) : ActionButton(action) {
  constructor(action: AnAction, presentation: com.intellij.openapi.actionSystem.Presentation, place: String, minimumSize: java.awt.Dimension) : this(action) {
    text = presentation.text
  }

  var horizontalTextAlignment: Int = javax.swing.SwingConstants.CENTER

  /**
   * Always false here; the platform's button draws a dropdown arrow for popup groups.
   */
  open fun shallPaintDownArrow(): Boolean = false
}
