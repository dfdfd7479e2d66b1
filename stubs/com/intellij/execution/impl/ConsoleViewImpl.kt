// Stand-in for the IDE's console view: printed text is kept in a text area.
package com.intellij.execution.impl

import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import javax.swing.JComponent
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.SwingUtilities

open class ConsoleViewImpl(val project: Project, viewer: Boolean) : Disposable {
  private val area = JTextArea().apply { isEditable = !viewer }
  val component: JComponent = JScrollPane(area)

  /** The text printed so far. */
  val text: String get() = area.text

  fun print(text: String, contentType: ConsoleViewContentType) {
    if (SwingUtilities.isEventDispatchThread()) area.append(text) else SwingUtilities.invokeLater { area.append(text) }
  }

  fun clear() { area.text = "" }

  override fun dispose() {}
}
