/*
 * Checks how a multi-line gray-text suggestion is split into a first line and the rest. A plain
 * line break splits it directly. An opener whose closer sits on a later line makes the first line
 * end with the opener, the matching closer and a virtual line ending element.
 */
package com.intellij.ml.inline.completion.impl.inline

import com.intellij.codeInsight.inline.completion.elements.InlineCompletionGrayTextElement
import com.intellij.codeInsight.inline.completion.elements.InlineCompletionVirtualLineEndingElement
import com.intellij.ml.inline.completion.impl.TestKit
import com.intellij.ml.inline.completion.impl.postprocessing.enclosure.MLCompletionProposalsContext
import com.intellij.ml.inline.completion.impl.testEditor
import com.intellij.psi.PsiDocumentManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class MLCompletionFirstLineTest {
  /**
   * Each call opens a new editor on "x = " with the caret at the end, and builds a proposals
   * context there.
   */
  private fun extract(text: String): MLCompletionExtractedFirstLine {
    val editor = testEditor("x = <caret>\n")
    val context = MLCompletionProposalsContext(TestKit, editor, editor.caretModel.offset, PsiDocumentManager.getInstance(editor.project!!).getPsiFile(editor.document)!!)
    return with(MLCompletionMultilineUtils) { listOf(InlineCompletionGrayTextElement(text)).extractFirstLine(context) }
  }

  @Test
  fun `the first line is cut at the line break, or after an opener whose closer is on a later line`() {
    val plain = extract("a = 1\nb = 2")
    assertEquals("a = 1", plain.firstLine.joinToString("") { it.text })
    // The rest keeps its leading line break.
    assertEquals("\nb = 2", plain.otherLines.joinToString("") { it.text })

    val call = extract("foo(\n  x\n)")
    // From "foo(\n  x\n)" the first line becomes "foo(" plus the ")" taken from the later line.
    assertEquals("foo()", call.firstLine.joinToString("") { it.text })
    assertEquals(InlineCompletionVirtualLineEndingElement::class.java, call.firstLine.last().javaClass)
    // One offset, 5, is recorded.
    assertEquals(listOf(5), call.skipEnclosureOffsets)
  }
}
