// Stand-in for the IDE's inline completion shortcut hints: the hint elements after a suggestion and the listener EP that tunes them.
package com.intellij.codeInsight.inline.completion.shortcut

import com.intellij.codeInsight.inline.completion.elements.InlineCompletionElement
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName

/** A hint naming the shortcut that accepts the suggestion, shown after line [line]. */
class InlineCompletionShortcutAfterLineElement(val line: Int, val multiline: Boolean) : InlineCompletionElement {
  override val text: String get() = ""
}

/** The same hint shown below line [line]. */
class InlineCompletionShortcutBelowLineElement(val line: Int) : InlineCompletionElement {
  override val text: String get() = ""
}

/** A hint that lets the user choose the accept shortcut. */
class InlineCompletionChooseShortcutElement(val line: Int) : InlineCompletionElement {
  override val text: String get() = ""
}

/** Draws a shortcut hint inlay. */
abstract class InlineCompletionShortcutHintRendererBase

enum class InlineCompletionShortcutHintState {
  SHOW_HINT, SHOW_CHOICE, HIDDEN;

  companion object {
    @JvmStatic
    fun getState(): InlineCompletionShortcutHintState =
      if (InlineCompletionShortcutHintListener.EP_NAME.extensionList.any { it.shouldShowChoice() }) SHOW_CHOICE else SHOW_HINT
  }
}

interface InlineCompletionShortcutHintListener {
  fun choiceMade() {}
  fun choiceShown() {}
  fun shouldShowChoice(): Boolean = false
  fun shouldHideHint(editor: Editor): Boolean = false
  fun isHintDisabled(): Boolean = false

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<InlineCompletionShortcutHintListener> = ExtensionPointName("com.intellij.inline.completion.shortcutHintListener")
  }
}
