/*
 * Builds the renderer for the servers list: each entry reads as the configurable's display name
 * followed by its kind, e.g. "Local (managed)". A value that is not a server configurable shows as
 * empty text.
 */
package com.intellij.jupyter.py.connections.configurable.ui

import com.intellij.jupyter.py.connections.configurable.JupyterManagedServerConfigurable
import com.intellij.jupyter.py.connections.configurable.JupyterServerConfigurable
import java.awt.Component
import javax.swing.DefaultListCellRenderer
import javax.swing.JList
import javax.swing.ListCellRenderer

/** Renders an entry of the servers list: its name, with the kind of server after it. */
object JupyterSettingRender {
  fun createRenderer(): ListCellRenderer<in JupyterServerConfigurable> = object : DefaultListCellRenderer() {
    override fun getListCellRendererComponent(list: JList<*>?, value: Any?, index: Int, isSelected: Boolean, cellHasFocus: Boolean): Component {
      val configurable = value as? JupyterServerConfigurable
      // Any configurable that is not JupyterManagedServerConfigurable is labelled configured.
      val kind = if (configurable is JupyterManagedServerConfigurable) "managed" else "configured"
      val text = configurable?.let { "${it.displayName} ($kind)" } ?: ""
      // The built string, not the configurable, goes to the default renderer, which shows it as a
      // plain label.
      return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus)
    }
  }
}
