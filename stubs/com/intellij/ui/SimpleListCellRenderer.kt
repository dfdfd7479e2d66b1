// Stand-in for the IDE's simple list cell renderer: each value shown by the text a getter gives.
package com.intellij.ui

import javax.swing.DefaultListCellRenderer
import javax.swing.JList
import javax.swing.ListCellRenderer

abstract class SimpleListCellRenderer<T> : ListCellRenderer<T> {
  companion object {
    fun <T> create(nullValue: String, getter: (T) -> String?): SimpleListCellRenderer<T> = object : SimpleListCellRenderer<T>() {
      private val delegate = DefaultListCellRenderer()
      override fun getListCellRendererComponent(list: JList<out T>, value: T, index: Int, isSelected: Boolean, cellHasFocus: Boolean): java.awt.Component =
        delegate.getListCellRendererComponent(list, value?.let(getter) ?: nullValue, index, isSelected, cellHasFocus)
    }
  }
}
