// Stand-in for the IDE's splitter: two components side by side (or one above the other).
package com.intellij.openapi.ui

import java.awt.GridLayout
import javax.swing.JComponent
import javax.swing.JPanel

/**
 * The proportion is ignored: the halves are equal.
 */
open class Splitter(vertical: Boolean = false, proportion: Float = 0.5f) : JPanel(GridLayout(if (vertical) 2 else 1, if (vertical) 1 else 2)) {
  var firstComponent: JComponent? = null
    set(value) { field = value; relayout() }
  var secondComponent: JComponent? = null
    set(value) { field = value; relayout() }

  private fun relayout() {
    removeAll()
    listOfNotNull(firstComponent, secondComponent).forEach { add(it) }
  }
}
