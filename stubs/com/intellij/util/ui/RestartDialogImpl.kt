// Stand-in for the IDE's restart dialog: printed; it answers restart now (0), or later (1) with -Didea.dialog.answer=no.
package com.intellij.util.ui

object RestartDialogImpl {
  @JvmStatic fun showRestartRequired(showRestartOption: Boolean = true, isApply: Boolean = false): Int {
    println("[dialog] Restart required: restart the IDE to apply the changes")
    return if (System.getProperty("idea.dialog.answer") == "no") 1 else 0
  }
}
