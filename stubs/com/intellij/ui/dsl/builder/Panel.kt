// Stand-in for the IDE's Kotlin UI DSL: panel { row { ... } } builds a plain Swing panel, one line per row.
package com.intellij.ui.dsl.builder

import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

class DialogPanel : JPanel() {
  init { layout = BoxLayout(this, BoxLayout.Y_AXIS) }
}

class Cell<T : JComponent>(val component: T)

class Row internal constructor(internal val panel: JPanel) {
  fun <T : JComponent> cell(component: T): Cell<T> = Cell(component).also { panel.add(component) }
  fun label(text: String): Cell<JLabel> = cell(JLabel(text))
  fun text(text: String): Cell<JLabel> = cell(JLabel(text))
}

class Panel internal constructor(internal val panel: DialogPanel) {
  fun row(label: String? = null, init: Row.() -> Unit): Row {
    val line = JPanel()
    if (!label.isNullOrEmpty()) line.add(JLabel(label))
    panel.add(line)
    return Row(line).apply(init)
  }
}

fun panel(init: Panel.() -> Unit): DialogPanel = DialogPanel().also { Panel(it).init() }
