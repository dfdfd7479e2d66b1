// Stand-in for the IDE's list component.
package com.intellij.ui.components

import javax.swing.JList
import javax.swing.ListModel

open class JBList<E>(model: ListModel<E>) : JList<E>(model) {
  val itemsCount: Int get() = model.size
}
