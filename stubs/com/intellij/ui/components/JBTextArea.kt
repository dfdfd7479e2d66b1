// Stand-in for the IDE's text area with a placeholder text.
package com.intellij.ui.components

import javax.swing.JTextArea

/**
 * The empty text is only stored here and never painted, unlike the IDE's area.
 */
open class JBTextArea : JTextArea() {
  /** The text shown while the area is empty. */
  class StatusText {
    var text: String = ""
  }

  val emptyText: StatusText = StatusText()
}
