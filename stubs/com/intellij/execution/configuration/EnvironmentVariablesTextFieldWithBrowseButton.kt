// Stand-in for the IDE's environment variables textField: NAME=VALUE pairs separated by semicolons in one text textField.
package com.intellij.execution.configuration

import java.awt.BorderLayout
import javax.swing.JPanel
import javax.swing.JTextField
import javax.swing.event.ChangeEvent
import javax.swing.event.ChangeListener
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener

/**
 * Envs splits the text on semicolons and drops parts without '='. A later duplicate name wins.
 * Every text edit notifies the change listeners.
 */
class EnvironmentVariablesTextFieldWithBrowseButton : JPanel(BorderLayout()) {
  private val textField = JTextField()
  private val listeners = mutableListOf<ChangeListener>()

  init {
    add(textField, BorderLayout.CENTER)
    textField.document.addDocumentListener(object : DocumentListener {
      override fun insertUpdate(e: DocumentEvent) = fire()
      override fun removeUpdate(e: DocumentEvent) = fire()
      override fun changedUpdate(e: DocumentEvent) = fire()
    })
  }

  val envs: Map<String, String>
    get() = textField.text.split(';').map { it.trim() }.filter { it.contains('=') }
      .associate { it.substringBefore('=').trim() to it.substringAfter('=') }

  fun setEnvs(envs: Map<String, String>) {
    val text = envs.entries.joinToString(";") { "${it.key}=${it.value}" }
    if (textField.text != text) textField.text = text
  }

  fun addChangeListener(listener: ChangeListener) {
    listeners += listener
  }

  private fun fire() = listeners.toList().forEach { it.stateChanged(ChangeEvent(this)) }
}
