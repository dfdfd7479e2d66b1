// Stand-in for the IDE's dialog panels and combo boxes.
package com.intellij.openapi.ui

import javax.swing.JComboBox
import javax.swing.JPanel

open class DialogPanel(layout: java.awt.LayoutManager? = null) : JPanel(layout) {
  /** Bound values are kept in step with their fields as they change, so there is nothing to read back. */
  fun reset() {}

  /** The errors of the fields' validations, in the order the fields were made. */
  fun validateAll(): List<ValidationInfo> = com.intellij.ui.dsl.builder.collectValidations(this).mapNotNull { it() }
}

open class ComboBox<E>(items: Array<E>) : JComboBox<E>(items) {
  constructor() : this(emptyArray<Any>() as Array<E>)
}
