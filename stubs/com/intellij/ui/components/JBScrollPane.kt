// Stand-in for the IDE's scroll panes.
package com.intellij.ui.components

import java.awt.Component
import javax.swing.JScrollPane

open class JBScrollPane(view: Component? = null) : JScrollPane(view) {
  /**
   * No effect here; the IDE's pane lays its scroll bars over the view.
   */
  fun setOverlappingScrollBar(overlapping: Boolean) {}
}
