// Stand-in for the IDE's yes/no dialogs: the dialog is printed and answered yes, or as the system property
// `idea.dialog.answer` (yes/no) says.
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project
import javax.swing.Icon

class MessageDialogBuilder private constructor(private val title: String, private val message: String) {
  private var yesText = "OK"
  private var noText = "Cancel"

  fun yesText(text: String): MessageDialogBuilder = apply { yesText = text }
  fun noText(text: String): MessageDialogBuilder = apply { noText = text }
  fun icon(icon: Icon?): MessageDialogBuilder = this

  /** Whether the user chose the yes button. */
  fun ask(project: Project?): Boolean {
    val answer = System.getProperty("idea.dialog.answer", "yes") == "yes"
    println("[dialog] $title: $message [$yesText, $noText] -> ${if (answer) yesText else noText}")
    return answer
  }

  companion object {
    @JvmStatic fun okCancel(title: String, message: String): MessageDialogBuilder = MessageDialogBuilder(title, message)
  }
}
