package com.intellij.ml.inline.completion.impl.inline.shortcut

import com.intellij.codeInsight.inline.completion.shortcut.InlineCompletionShortcutHintListener
import com.intellij.ml.inline.completion.impl.configuration.MLCompletionSettings
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ShortcutHintListenerTest {
  @Test
  fun `the registered hint listener offers the shortcut choice until it is made, and follows the hint setting`() {
    val listener = InlineCompletionShortcutHintListener.EP_NAME.extensionList.filterIsInstance<InlineCompletionShortcutHintListenerImpl>().single()
    InlineShortcutChoiceComponentState.getInstance().loadState(InlineShortcutChoiceComponentState.State())
    listener.choiceShown()
    assertEquals(true, listener.shouldShowChoice())
    listener.choiceMade()
    assertEquals(false, listener.shouldShowChoice())

    val hint = MLCompletionSettings.getInstance().state.inlineHintState
    hint.shouldRender = false
    assertEquals(true, listener.isHintDisabled())
    hint.shouldRender = true
    assertEquals(false, listener.isHintDisabled())
  }
}
