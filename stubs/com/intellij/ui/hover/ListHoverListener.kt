// Stand-in for the IDE's list hover listener.
package com.intellij.ui.hover

import javax.swing.JList

abstract class ListHoverListener {
  abstract fun onHover(list: JList<*>, index: Int)
  open fun onClick(list: JList<*>, index: Int) {}
}
