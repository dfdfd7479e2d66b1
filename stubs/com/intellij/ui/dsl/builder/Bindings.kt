// Stand-in for the IDE's Kotlin UI DSL bindings: check boxes, text fields and combo boxes tied to settings values.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.observable.properties.ObservableMutableProperty
import com.intellij.openapi.ui.ComboBox
import com.intellij.ui.layout.ComponentPredicate
import javax.swing.AbstractButton
import javax.swing.text.JTextComponent
import kotlin.reflect.KMutableProperty0

/** A value a binding reads and writes. */
interface MutableProperty<T> {
  fun get(): T
  fun set(value: T)
}

fun <T> KMutableProperty0<T>.toNullableProperty(): MutableProperty<T?> {
  val property = this
  return object : MutableProperty<T?> {
    override fun get(): T? = property.get()
    @Suppress("UNCHECKED_CAST")
    override fun set(value: T?) { if (value != null) property.set(value as T) }
  }
}

fun <T : AbstractButton> Cell<T>.selected(value: Boolean): Cell<T> = apply { component.isSelected = value }

/** Whether the button is selected, following its changes. */
val <T : AbstractButton> Cell<T>.selected: ComponentPredicate
  get() {
    val button = component
    return object : ComponentPredicate() {
      override fun invoke(): Boolean = button.isSelected
      override fun addListener(listener: (Boolean) -> Unit) = button.addItemListener { listener(button.isSelected) }
    }
  }

fun <T : AbstractButton> Cell<T>.bindSelected(property: ObservableMutableProperty<Boolean>): Cell<T> = apply {
  component.isSelected = property.get()
  property.afterChange { if (component.isSelected != it) component.isSelected = it }
  component.addItemListener { if (property.get() != component.isSelected) property.set(component.isSelected) }
}

fun <T : AbstractButton> Cell<T>.bindSelected(getter: () -> Boolean, setter: (Boolean) -> Unit): Cell<T> = apply {
  component.isSelected = getter()
  component.addItemListener { setter(component.isSelected) }
}

fun <T : AbstractButton> Cell<T>.bindSelected(property: KMutableProperty0<*>): Cell<T> =
  bindSelected({ property.get() as Boolean }, { @Suppress("UNCHECKED_CAST") (property as KMutableProperty0<Any?>).set(it) })

fun <T : JTextComponent> Cell<T>.bindText(getter: () -> String, setter: (String) -> Unit): Cell<T> = apply {
  component.text = getter()
  component.document.addDocumentListener(object : javax.swing.event.DocumentListener {
    override fun insertUpdate(e: javax.swing.event.DocumentEvent) = setter(component.text)
    override fun removeUpdate(e: javax.swing.event.DocumentEvent) = setter(component.text)
    override fun changedUpdate(e: javax.swing.event.DocumentEvent) = setter(component.text)
  })
}

fun <T, C : ComboBox<T>> Cell<C>.bindItem(property: MutableProperty<T?>): Cell<C> = apply {
  component.selectedItem = property.get()
  @Suppress("UNCHECKED_CAST")
  component.addActionListener { property.set(component.selectedItem as T?) }
}
