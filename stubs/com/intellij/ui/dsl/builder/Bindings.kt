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

fun <T : AbstractButton> Cell<T>.actionListener(listener: (event: java.awt.event.ActionEvent, component: T) -> Unit): Cell<T> =
  apply { component.addActionListener { listener(it, component) } }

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

/**
 * The setter runs on each change of the button here, as in bindText, bindItem and
 * ButtonsGroup.bind below, unlike the IDE's UI DSL, which writes such values back only when the
 * panel's apply() runs.
 */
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

fun <T : AbstractButton> Cell<T>.bindSelected(property: MutableProperty<Boolean>): Cell<T> = bindSelected(property::get, property::set)

/** Shows a whole number in the field and writes back what is typed when it is a number of the property's kind. */
fun <T : JTextComponent, N : Number> Cell<T>.bindIntText(getter: () -> N, setter: (N) -> Unit): Cell<T> = apply {
  // Text that is not a number of the property's kind is silently left unwritten here, whereas the
  // IDE's bindIntText reports it as a validation error.
  val isLong = getter() is Long
  @Suppress("UNCHECKED_CAST")
  bindText({ getter().toString() }, { text -> text.trim().let { if (isLong) it.toLongOrNull() else it.toIntOrNull() }?.let { setter(it as N) } })
}

fun <T : JTextComponent> Cell<T>.bindIntText(property: MutableProperty<Int>): Cell<T> = bindIntText(property::get, property::set)

/** Radio buttons of which one is chosen. */
class ButtonsGroup internal constructor(internal val row: Row) {
  internal val buttons = mutableListOf<Pair<javax.swing.JRadioButton, Any?>>()
  private val swingGroup = javax.swing.ButtonGroup()

  internal fun add(button: javax.swing.JRadioButton, value: Any?) {
    buttons += button to value
    swingGroup.add(button)
  }

  fun enabledIf(predicate: ComponentPredicate): ButtonsGroup = apply {
    fun apply(enabled: Boolean) = buttons.forEach { it.first.isEnabled = enabled }
    apply(predicate())
    predicate.addListener(::apply)
  }

  internal companion object {
    /** The group whose radio buttons are being made. */
    val current = ThreadLocal<ButtonsGroup?>()
  }
}

/** Ties the chosen radio button of the group to a value. */
fun <T> ButtonsGroup.bind(getter: () -> T, setter: (T) -> Unit): ButtonsGroup = apply {
  buttons.forEach { (button, value) ->
    button.isSelected = value == getter()
    @Suppress("UNCHECKED_CAST")
    button.addItemListener { if (button.isSelected) setter(value as T) }
  }
}

enum class RowLayout { INDEPENDENT, LABEL_ALIGNED, PARENT_GRID }

internal fun buttonsGroupOf(panel: Panel, title: String?, init: Panel.() -> Unit): ButtonsGroup {
  val group = ButtonsGroup(panel.row(title) {})
  val outer = ButtonsGroup.current.get()
  ButtonsGroup.current.set(group)
  try {
    panel.init()
  }
  finally {
    ButtonsGroup.current.set(outer)
  }
  return group
}

internal fun <T> radioButtonOf(row: Row, text: String, value: T?): Cell<javax.swing.JRadioButton> =
  row.cell(javax.swing.JRadioButton(text)).also { ButtonsGroup.current.get()?.add(it.component, value) }

/** The label shows the property's value. */
fun Cell<javax.swing.JLabel>.bindText(property: com.intellij.openapi.observable.properties.ObservableProperty<String>): Cell<javax.swing.JLabel> = apply {
  component.text = property.get()
  property.afterChange { component.text = it }
}

/** The text field edits the property's value. */
fun <T : JTextComponent> Cell<T>.bindText(property: com.intellij.openapi.observable.properties.ObservableMutableProperty<String>): Cell<T> = apply {
  property.afterChange { if (component.text != it) component.text = it }
  bindText(property::get, property::set)
}

/** The combobox edits the property's value. */
fun <T, C : ComboBox<T>> Cell<C>.bindItem(property: com.intellij.openapi.observable.properties.ObservableMutableProperty<T>): Cell<C> = apply {
  component.selectedItem = property.get()
  @Suppress("UNCHECKED_CAST")
  component.addActionListener { (component.selectedItem as T?)?.let { if (it != property.get()) property.set(it) } }
}

