// Stand-in for the IDE's list cell renderer builders.
package com.intellij.ui.dsl.listCellRenderer

import javax.swing.DefaultListCellRenderer
import javax.swing.JList
import javax.swing.ListCellRenderer

fun <T> textListCellRenderer(textExtractor: (T?) -> String?): ListCellRenderer<in T?> = object : ListCellRenderer<T?> {
  private val delegate = DefaultListCellRenderer()
  override fun getListCellRendererComponent(list: JList<out T?>, value: T?, index: Int, isSelected: Boolean, cellHasFocus: Boolean) =
    delegate.getListCellRendererComponent(list, textExtractor(value), index, isSelected, cellHasFocus)
}
