// Stand-in for the IDE's list cell renderer builder: a row with a text and a tooltip for each value.
package com.intellij.ui.dsl.listCellRenderer

import javax.swing.DefaultListCellRenderer
import javax.swing.JComponent
import javax.swing.JList
import javax.swing.ListCellRenderer

class LcrRow<T>(val value: T) {
  var toolTipText: String? = null
  internal var text: String = ""
  fun text(text: String) { this.text = text }
  /**
   * The icon is dropped here; the IDE's row shows it.
   */
  fun icon(icon: javax.swing.Icon) {}
}

fun <T> listCellRenderer(nullValue: String, init: LcrRow<T>.() -> Unit): ListCellRenderer<in T?> = object : ListCellRenderer<T?> {
  private val delegate = DefaultListCellRenderer()
  override fun getListCellRendererComponent(list: JList<out T?>, value: T?, index: Int, isSelected: Boolean, cellHasFocus: Boolean): java.awt.Component {
    val row = value?.let { LcrRow<T>(it).apply(init) }
    return (delegate.getListCellRendererComponent(list, row?.text ?: nullValue, index, isSelected, cellHasFocus) as JComponent)
      .apply { toolTipText = row?.toolTipText }
  }
}
