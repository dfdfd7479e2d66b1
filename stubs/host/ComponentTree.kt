// The start's printing of a screen without a display: the texts of its components, depth first.
package host

import java.awt.Component
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JEditorPane
import javax.swing.JLabel
import javax.swing.text.JTextComponent

/** The text of every component of a panel, depth first, for printing it without a screen. */
fun describeComponent(component: Component, indent: String = ""): String = buildString {
  val text = when (component) {
    is JLabel -> "label: ${(component.text ?: "").replace(Regex("<[^>]*>"), "")}"
    is JButton -> "button: ${component.text}"
    is javax.swing.JCheckBox -> "checkbox: ${component.text} [${if (component.isSelected) "x" else " "}]"
    is javax.swing.JRadioButton -> "radio button: ${component.text} (${if (component.isSelected) "x" else " "})"
    is JEditorPane -> "text: ${component.text.replace(Regex("<[^>]*>"), "").trim().replace(Regex("\\s+"), " ")}"
    is JTextComponent -> "text field: ${component.text}"
    is javax.swing.JComboBox<*> -> "combo box: ${component.selectedItem}"
    is javax.swing.JList<*> -> "list: ${component.model.size} items" + listItems(component)
    is javax.swing.JTable -> "table: " + (0 until component.columnCount).joinToString(" | ") { component.getColumnName(it) } +
      (0 until component.rowCount).joinToString("") { row -> "\n$indent  " + (0 until component.columnCount).joinToString(" | ") { "${component.getValueAt(row, it)}" } }
    // A tool window panel with no content shows its empty text.
    is com.intellij.openapi.ui.SimpleToolWindowPanel -> if (component.componentCount == 0) "empty text: ${component.emptyText.text}" else null
    else -> null
  }
  if (text != null) appendLine("$indent$text${if (!component.isVisible) " (hidden)" else ""}${if (!component.isEnabled) " (disabled)" else ""}")
  if (component is JComponent && component.border is javax.swing.border.TitledBorder) appendLine("$indent[${(component.border as javax.swing.border.TitledBorder).title}]")
  // What a hidden panel holds is not seen.
  if (text == null && !component.isVisible) return@buildString
  if (component is java.awt.Container && component !is javax.swing.JComboBox<*> && component !is JTextComponent && component !is javax.swing.JScrollBar) {
    component.components.forEach { append(describeComponent(it, if (text != null) "$indent  " else indent)) }
  }
}

/** The texts that the list's renderer shows for its items, the selected one marked with a star. */
private fun <E> listItems(list: javax.swing.JList<E>): String {
  val texts = (0 until list.model.size).mapNotNull { index ->
    val shown = list.cellRenderer?.getListCellRendererComponent(list, list.model.getElementAt(index), index, false, false) as? JLabel
    shown?.text?.let { if (list.selectedIndex == index) "*$it" else it }
  }
  return if (texts.isEmpty()) "" else texts.joinToString(prefix = " [", postfix = "]")
}
