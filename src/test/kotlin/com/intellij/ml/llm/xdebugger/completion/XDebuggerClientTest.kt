/*
 * Checks completion of an expression typed in the debugger. The editor is marked as a debugger
 * editor. With no paused session it gets no suggestion. After a session pauses in a project file
 * with a frame variable order.total_price, the expression is completed with that variable and its
 * value.
 */
package com.intellij.ml.llm.xdebugger.completion

import com.intellij.codeInsight.inline.completion.editor.InlineCompletionEditorType
import com.intellij.ml.llm.completion.cloud.cloudEditor
import com.intellij.ml.llm.completion.cloud.suggest
import com.intellij.ml.llm.completion.cloud.withModelServer
import com.intellij.ml.llm.core.models.INLINE_COMPLETION_PROFILE
import com.intellij.ml.llm.core.models.LlmProfileService
import com.intellij.openapi.components.service
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.xdebugger.XDebuggerManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import java.io.File

class XDebuggerClientTest {
  @Test
  fun `an expression typed in the debugger is completed from the paused file and the frame's variables`() = withModelServer {
    service<LlmProfileService>().completionProfiles = listOf(INLINE_COMPLETION_PROFILE)
    val editor = cloudEditor("order.total_pr<caret>", "expression.py")
    // Marking the editor type is what routes this editor to the debugger client.
    editor.putUserData(InlineCompletionEditorType.KEY, InlineCompletionEditorType.XDEBUGGER)
    // without a paused session there is nothing to complete from
    assertNull(suggest(editor))

    val source = File(editor.project!!.basePath, "shop.py").apply { writeText("def pay(order):\n    charge(order.total)\n") }
    val file = LocalFileSystem.getInstance().findFileByIoFile(source)!!
    // Pauses a session in shop.py with one frame variable, order.total_price, whose value is 42.0.
    XDebuggerManager.getInstance(editor.project!!).pausedSession(file, 20, mapOf("order.total_price" to "42.0"))
    // "order.total_pr" is completed to the frame's variable name followed by its value.
    assertEquals("ice = 42.0", suggest(editor))
  }
}
