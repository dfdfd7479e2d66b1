/*
 * Checks that deleting a whole return statement with Backspace makes the cloud provider accept a
 * Backspace event, while deleting an ordinary assignment does not. Deletions go through the
 * handler class that plugin.xml registers for EditorBackSpace. That handler wraps a plain
 * one-character delete, so the plugin's handling of removals sees each key press.
 */
package com.intellij.ml.llm.completion.cloud.inline.removals

import com.intellij.codeInsight.inline.completion.InlineCompletion
import com.intellij.codeInsight.inline.completion.InlineCompletionEvent
import com.intellij.codeInsight.inline.completion.InlineCompletionProvider
import com.intellij.ml.llm.completion.cloud.cloudEditor
import com.intellij.ml.llm.completion.cloud.inline.CloudInlineCompletionProvider
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.EditorActionHandler
import com.intellij.openapi.util.TextRange
import host.Host
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class EditorRemovalsHistoryTest {
  /** The platform's Backspace: deletes the character before the caret. */
  private object Backspace : EditorActionHandler() {
    /**
     * Removes only the character just before the caret, one character per call.
     */
    override fun doExecute(editor: Editor, caret: Caret?, dataContext: DataContext?) {
      val offset = editor.caretModel.offset
      editor.document.deleteString(offset - 1, offset)
    }
  }

  /** Backspace as plugin.xml wraps it for the editor. */
  private val backspace: EditorActionHandler = Host.registrationsOf("com.intellij.editorActionHandler").first { it["action"] == "EditorBackSpace" }
    .let { Host.loadClass(it["implementationClass"]!!).getDeclaredConstructor(EditorActionHandler::class.java) }
    .apply { isAccessible = true }.newInstance(Backspace) as EditorActionHandler

  private fun triggersAfterDeleting(text: String, count: Int): Boolean {
    val editor = cloudEditor(text, "removal.py")
    // The editor's inline completion handler is looked up before any deletion, and the result is
    // not used.
    InlineCompletion.getHandlerOrNull(editor)
    // Each call removes one character, so count presses delete that many characters before the
    // caret.
    repeat(count) { backspace.execute(editor, null, null) }
    // The registered CloudInlineCompletionProvider must be the only one, or single() throws.
    val provider = InlineCompletionProvider.EP_NAME.extensionList.filterIsInstance<CloudInlineCompletionProvider>().single()
    return provider.isEnabled(InlineCompletionEvent.Backspace(editor))
  }

  @Test
  fun `deleting a return statement key by key re-triggers completion, deleting other text does not`() {
    // The count is the length of "return x", so the whole statement is deleted one key at a time.
    assertTrue(triggersAfterDeleting("def f(x):\n    return x<caret>\n", "return x".length))
    assertFalse(triggersAfterDeleting("def f(x):\n    y = x<caret>\n", "y = x".length))
  }
}
