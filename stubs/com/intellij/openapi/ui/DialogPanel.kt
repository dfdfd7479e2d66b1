// Stand-in for the IDE's dialog panels and combo boxes.
package com.intellij.openapi.ui

import javax.swing.JComboBox
import javax.swing.JPanel

open class DialogPanel(layout: java.awt.LayoutManager? = null) : JPanel(layout)

open class ComboBox<E>(items: Array<E>) : JComboBox<E>(items) {
  constructor() : this(emptyArray<Any>() as Array<E>)
}
