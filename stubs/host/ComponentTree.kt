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
    is JLabel -> (component.icon as? javax.swing.ImageIcon)?.takeIf { component.text.isNullOrEmpty() }
                   ?.let { "image: ${it.iconWidth}×${it.iconHeight}${it.description?.let { d -> ", $d" }.orEmpty()}" }
                 ?: "label: ${(component.text ?: "").replace(Regex("<[^>]*>"), "")}"
    is javax.swing.JTable -> describeTable(component, "$indent  ")
    // An editor's text, line by line.
    is com.intellij.openapi.editor.impl.EditorComponentImpl -> "text:" + component.text.lines().joinToString("") { "\n$indent  $it" }
    is JButton -> "button: ${component.text}"
    is javax.swing.JCheckBox -> "checkbox: ${component.text} [${if (component.isSelected) "x" else " "}]"
    is javax.swing.JRadioButton -> "radio button: ${component.text} (${if (component.isSelected) "x" else " "})"
    is JEditorPane -> "text: ${component.text.replace(Regex("<[^>]*>"), "").trim().replace(Regex("\\s+"), " ")}"
    is JTextComponent -> "text field: ${component.text}"
    is javax.swing.JComboBox<*> -> "combo box: ${component.selectedItem}"
    is javax.swing.JList<*> -> "list: ${component.model.size} items" + listItems(component)
    // A tool window panel with no content shows its empty text.
    is com.intellij.openapi.ui.SimpleToolWindowPanel -> if (component.componentCount == 0) "empty text: ${component.emptyText.text}" else null
    else -> null
  }
  if (text != null) appendLine("$indent$text${if (!component.isVisible) " (hidden)" else ""}${if (!component.isEnabled) " (disabled)" else ""}")
  if (component is JComponent && component.border is javax.swing.border.TitledBorder) appendLine("$indent[${(component.border as javax.swing.border.TitledBorder).title}]")
  // What a hidden panel holds is not seen.
  if (text == null && !component.isVisible) return@buildString
  if (component is java.awt.Container && component !is javax.swing.JComboBox<*> && component !is JTextComponent && component !is javax.swing.JScrollBar
      && component !is javax.swing.JTable) {
    component.components.forEach { append(describeComponent(it, if (text != null) "$indent  " else indent)) }
  }
}

/** The columns and rows of a table; a grid's table also its statistics header, per column of values (after the index columns). */
private fun describeTable(table: javax.swing.JTable, indent: String): String = buildString {
  val model = table.model
  append("table: ${model.rowCount} rows, columns: ${(0 until model.columnCount).joinToString(" | ") { model.getColumnName(it) }}")
  for (row in 0 until model.rowCount) append("\n$indent" + (0 until model.columnCount).joinToString(" | ") { "${model.getValueAt(row, it) ?: ""}" })
  val view = table as? com.intellij.database.run.ui.table.TableResultView ?: return@buildString
  val statistics = view.statisticsHeader?.columnStatistics
  if (statistics == null) append("\n${indent}no statistics header")
  else {
    append("\n${indent}statistics header (${view.statisticsPanelMode.name.lowercase()}):")
    val names = (0 until model.columnCount).map { model.getColumnName(it) }.takeLast(statistics.size)
    statistics.forEachIndexed { i, column -> append("\n$indent  ${names.getOrNull(i)}: ${column.joinToString { "${it.name} ${it.value}" }}") }
  }
}

/** The texts that the list's renderer shows for its items (of an item shown as a panel, what it holds), the selected one marked with a star. */
private fun <E> listItems(list: javax.swing.JList<E>): String {
  val texts = (0 until list.model.size).mapNotNull { index ->
    val shown = list.cellRenderer?.getListCellRendererComponent(list, list.model.getElementAt(index), index, false, false)
    val text = if (shown is JLabel) shown.text else shown?.let { describeComponent(it).lines().map(String::trim).filter(String::isNotEmpty).joinToString("; ") }
    text?.let { if (list.selectedIndex == index) "*$it" else it }
  }
  return if (texts.isEmpty()) "" else texts.joinToString(prefix = " [", postfix = "]")
}
