// Stand-in for the IDE's collapsible titled separator of the UI DSL.
package com.intellij.ui.dsl.builder.impl

import com.intellij.openapi.observable.properties.AtomicBooleanProperty
import javax.swing.JLabel

/**
 * Clicks do not toggle it here, unlike the IDE's separator.
 */
class CollapsibleTitledSeparatorImpl(title: String) : JLabel(title) {
  val expandedProperty: AtomicBooleanProperty = AtomicBooleanProperty(true)
  var expanded: Boolean
    get() = expandedProperty.get()
    set(value) = expandedProperty.set(value)
}
