// Stand-in for the IDE's Kotlin UI DSL: password, expandable and segmented fields, width groups, combined alignment
// and the validations of text fields.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.observable.properties.ObservableMutableProperty
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.openapi.ui.validation.DialogValidationWithText
import javax.swing.JComponent
import javax.swing.text.JTextComponent

/** A horizontal and a vertical alignment together. */
class AlignXY internal constructor(val x: AlignX, val y: AlignY) : Align

operator fun AlignX.plus(other: AlignY): Align = AlignXY(this, other)

/** Checks the field's trimmed text when the panel is validated; the first error found is the field's. */
fun <T : JTextComponent> Cell<T>.trimmedTextValidation(vararg validations: DialogValidationWithText<String>): Cell<T> = apply {
  val component = component
  component.putClientProperty(VALIDATIONS, validationsOf(component) + {
    validations.firstNotNullOfOrNull { it.validate(component, component.text.trim()) }
  })
}

private const val VALIDATIONS = "dsl.validations"

@Suppress("UNCHECKED_CAST")
internal fun validationsOf(component: JComponent): List<() -> ValidationInfo?> =
  component.getClientProperty(VALIDATIONS) as? List<() -> ValidationInfo?> ?: emptyList()

/** The validations of [panel]'s fields, in the order of the fields. */
fun collectValidations(panel: DialogPanel): List<() -> ValidationInfo?> {
  fun walk(c: java.awt.Component): List<() -> ValidationInfo?> =
    (if (c is JComponent) validationsOf(c) else emptyList()) + ((c as? java.awt.Container)?.components?.flatMap { walk(it) } ?: emptyList())
  return walk(panel)
}

/** A choice of one of a few items, shown here as a combo box of their texts. */
class SegmentedButton<T> internal constructor(private val items: List<T>, private val box: ComboBox<String>) {
  internal companion object {
    fun <T> of(row: Row, items: Collection<T>, renderer: ItemPresentation.(T) -> Unit): SegmentedButton<T> {
      val list = items.toList()
      val texts = list.map { ItemPresentation().apply { renderer(it) }.text ?: it.toString() }
      return SegmentedButton(list, row.cell(ComboBox(texts.toTypedArray())).component)
    }
  }

  class ItemPresentation {
    var text: String? = null
  }

  fun bind(property: ObservableMutableProperty<T>): SegmentedButton<T> = apply {
    box.selectedIndex = items.indexOf(property.get())
    property.afterChange { val index = items.indexOf(it); if (box.selectedIndex != index) box.selectedIndex = index }
    box.addActionListener { items.getOrNull(box.selectedIndex)?.let { if (it != property.get()) property.set(it) } }
  }
}

