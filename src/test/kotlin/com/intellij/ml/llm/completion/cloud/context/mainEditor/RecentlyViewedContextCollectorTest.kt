/*
 * Checks that a file open in a second editor is collected as recently viewed context. The item for
 * that file carries its full text and a path relative to the project.
 */
package com.intellij.ml.llm.completion.cloud.context.mainEditor

import com.intellij.codeInsight.inline.completion.InlineCompletionEvent
import com.intellij.ml.llm.completion.cloud.CloudCompletionRequest
import com.intellij.ml.llm.completion.cloud.cloudEditor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.LocalFileSystem
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.io.File

class RecentlyViewedContextCollectorTest {
  @Test
  fun `a recently viewed file is sent with its text under its project path`() = runBlocking {
    val editor = cloudEditor("x = helper(<caret>)\n", "main.py")
    // The helper file is written into the project's base directory, so its expected path is just
    // "util.py".
    val other = File(editor.project!!.basePath, "util.py").apply { writeText("def helper(value):\n    return value\n") }
    val file = LocalFileSystem.getInstance().findFileByIoFile(other)!!
    // Opening an editor on the helper file's document is what makes it a recently viewed file.
    EditorFactory.getInstance().createEditor(FileDocumentManager.getInstance().getDocument(file)!!, editor.project, file, false)

    val inline = InlineCompletionEvent.DirectCall(editor, editor.caretModel.currentCaret).toRequest()!!
    val items = RecentlyViewedContextCollector.collect(CloudCompletionRequest.of(inline)!!).toList()
    // Only the helper file is expected, with its text unchanged.
    assertEquals(listOf("util.py" to "def helper(value):\n    return value\n"), items.map { it.filepath to it.content })
  }
}
