/*
 * Runs two registered actions through ActionManager with an empty data context. Toggling the
 * inline hint switch twice flips the setting and then restores it. The go-to-settings action
 * prints the page it opens, and the test captures standard output to read that line.
 */
package com.intellij.ml.inline.completion.impl.configuration

import com.intellij.ml.inline.completion.impl.testEditor
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.ToggleAction
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream

class MLCompletionSettingsActionsTest {
  @Test
  fun `the hint switch toggles the setting and the settings action opens the inline completion page`() {
    val event = AnActionEvent(DataContext.EMPTY_CONTEXT)
    val switch = ActionManager.getInstance().getAction("MLCompletionSwitchInlineHintAction") as ToggleAction
    val before = MLCompletionSettings.getInstance().state.inlineHintState.shouldRender
    switch.actionPerformed(event)
    assertEquals(!before, MLCompletionSettings.getInstance().state.inlineHintState.shouldRender)
    // The second toggle restores the original value, so later tests see the setting unchanged.
    switch.actionPerformed(event)

    val out = ByteArrayOutputStream()
    val old = System.out
    // Standard output is swapped only around the action and restored in finally, even if the
    // action throws.
    System.setOut(PrintStream(out))
    try {
      ActionManager.getInstance().getAction("MLCompletionGoToSettingsAction", testEditor("x\n").project)!!.actionPerformed(event)
    }
    finally {
      System.setOut(old)
    }
    // Only the first printed line is checked.
    assertEquals("Settings: Inline Completion (editor.preferences.inline.completion)", out.toString().lines().first())
  }
}
