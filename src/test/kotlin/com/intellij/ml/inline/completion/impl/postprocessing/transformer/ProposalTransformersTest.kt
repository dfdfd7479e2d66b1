package com.intellij.ml.inline.completion.impl.postprocessing.transformer

import com.intellij.ml.inline.completion.impl.MLCompletionProposalsDetails
import com.intellij.ml.inline.completion.impl.RawMLCompletionProposal
import com.intellij.ml.inline.completion.impl.TestKit
import com.intellij.ml.inline.completion.impl.postprocessing.enclosure.MLCompletionProposalsContext
import com.intellij.ml.inline.completion.impl.testEditor
import com.intellij.openapi.editor.Editor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ProposalTransformersTest {
  private fun context(editor: Editor) =
    MLCompletionProposalsContext(TestKit, editor, editor.caretModel.offset, com.intellij.psi.PsiDocumentManager.getInstance(editor.project!!).getPsiFile(editor.document)!!)

  private fun ProposalTransformer.apply(text: String) = transformRaw(RawMLCompletionProposal(text, 0.9))

  @Test
  fun `trailing line breaks, similar repeated lines and extra indents are cut`() {
    assertEquals("a + b", TrimTrailingLineBreaksTransformer().apply("a + b\n\n").suggestion)
    assertEquals("first(x)", TrimSimilarLinesTransformer().apply("first(x)\nitem(k2)\nitem(k2)\nitem(k2)").suggestion.substringBefore('\n'))
    val editor = testEditor("def f():\n    <caret>\n")
    assertEquals("return 1", TrimExtraIndentsAtStartTransformer(editor.document, editor.caretModel.offset).apply("    return 1").suggestion)
  }

  @Test
  fun `closers that are already after the caret are matched, an unbalanced closer cuts the proposal`() {
    val editor = testEditor("x = foo(<caret>)\n")
    val matched = MatchTextAfterCaretTransformer(TestKit, context(editor)).apply("a, b)")
    assertEquals(setOf(4), matched.details[MLCompletionProposalsDetails.MATCHED_SYMBOLS_INDICES])
    assertEquals("a, b", TrimTrailingMatchedSymbolsTransformer().transformRaw(matched).suggestion)

    val plain = testEditor("x = <caret>\n")
    assertEquals("foo(a)", TrimByUnbalancedCloseEnclosureTransformer(TestKit, context(plain)).apply("foo(a)) + 1").suggestion)
  }

  @Test
  fun `a suggestion ending with the text after the caret loses that end`() {
    val editor = testEditor("x = <caret>total\n")
    assertEquals("sum + ", TrimMatchedSuffixInCompletionTransformer(context(editor)).apply("sum + total").suggestion)
  }
}
