/*
 * Checks that a cloud completion session shown in the editor is kept by the detailed log service.
 * The service's holder has to record that the session is valid and was shown, keep the suggested
 * text, and keep the context prefix that was sent.
 */
package com.intellij.ml.llm.completion.cloud.logs

import com.intellij.codeInsight.inline.completion.InlineCompletion
import com.intellij.codeInsight.inline.completion.InlineCompletionEvent
import com.intellij.ml.llm.completion.cloud.cloudEditor
import com.intellij.ml.llm.completion.cloud.withModelServer
import com.intellij.openapi.components.service
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class InlineCompletionDetailedServiceTest {
  @Test
  fun `a cloud session shown in the editor is kept for the detailed log with its context`() = withModelServer {
    val editor = cloudEditor("total = 0\nfor x in [1, 2]:\n    total += x\ntotal += <caret>", "log.py")
    val handler = InlineCompletion.getHandlerOrNull(editor)!!
    // Runs a direct-call completion at the caret against the model server that withModelServer
    // provides.
    handler.invokeEvent(InlineCompletionEvent.DirectCall(editor, editor.caretModel.currentCaret))

    val holder = service<InlineCompletionDetailedService>().holder
    assertTrue(holder.isValid && holder.wasShown)
    // The suggestion elements of the kept session read as "x".
    assertEquals("x", holder.suggestionElements.toString())
    // The recorded prefix is all the document text before the caret.
    assertEquals("total = 0\nfor x in [1, 2]:\n    total += x\ntotal += ", holder.contextMessage?.prefix)
  }
}
