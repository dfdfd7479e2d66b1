/*
 * Checks how the suggestion update manager reshapes a shown ML suggestion on two editor events.
 * When the editor pairs a typed opener with a closer, that closer becomes a skipped element
 * instead of gray text. When a lookup opens over a multi-line suggestion in first-line mode, the
 * suggestion is cut to its first line.
 */
package com.intellij.ml.inline.completion.impl.inline

import com.intellij.codeInsight.inline.completion.InlineCompletion
import com.intellij.codeInsight.inline.completion.InlineCompletionEvent
import com.intellij.codeInsight.inline.completion.TypingEvent
import com.intellij.codeInsight.inline.completion.elements.InlineCompletionGrayTextElement
import com.intellij.codeInsight.inline.completion.elements.InlineCompletionSkipTextElement
import com.intellij.codeInsight.inline.completion.session.InlineCompletionSession
import com.intellij.codeInsight.lookup.LookupEvent
import com.intellij.codeInsight.lookup.LookupManager
import com.intellij.lang.Language
import com.intellij.ml.inline.completion.impl.AnalyzedMLCompletionProposal
import com.intellij.ml.inline.completion.impl.MLCompletionProposalSuffix
import com.intellij.ml.inline.completion.impl.RawMLCompletionProposal
import com.intellij.ml.inline.completion.impl.TestKit
import com.intellij.ml.inline.completion.impl.cache.MLInlineCompletionCache
import com.intellij.ml.inline.completion.impl.inline.lookup.MLCompletionLookupTest
import com.intellij.ml.inline.completion.impl.kit.MLCompletionLanguageKit
import com.intellij.ml.inline.completion.impl.postprocessing.analyzer.CorrectnessAnalysisState
import com.intellij.ml.inline.completion.impl.testEditor
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderBase
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class MLCompletionSuggestionUpdateTest {
  /**
   * Uses the id "test.ml" and TestKit, with a new empty cache on every call.
   */
  class TestUpdates : MLCompletionSuggestionUpdateManager("test.ml") {
    override fun getLanguageKit(language: Language): MLCompletionLanguageKit = TestKit
    override fun getCacheService(project: Project): MLInlineCompletionCache = object : MLInlineCompletionCache() {}
  }

  /**
   * Differs from TestProvider only by handing out the test update manager.
   */
  class UpdatingProvider : MLCompletionLookupTest.TestProvider() {
    override fun getSuggestionUpdateManager(): MLCompletionSuggestionUpdateManager = TestUpdates()
  }

  /**
   * Starts a session directly with the given text, skipping any request to a model.
   */
  private fun show(editor: Editor, text: String, data: UserDataHolderBase = UserDataHolderBase()) {
    val request = InlineCompletionEvent.DirectCall(editor, editor.caretModel.currentCaret).toRequest()!!
    InlineCompletionSession.start(editor, UpdatingProvider(), request, listOf(InlineCompletionGrayTextElement(text)), data)
  }

  /**
   * Fails when no session is active on the editor.
   */
  private fun shown(editor: Editor) = InlineCompletionSession.getOrNull(editor)!!.context.state.elements

  @Test
  fun `a closer that the editor pairs with a typed opener becomes a skipped part of the suggestion`() {
    // The caret sits between the parentheses, at offset 6.
    val editor = testEditor("x = f(<caret>)\n")
    show(editor, "a, b)")
    // Simulates the editor adding ")" after the caret as the pair of a typed "(".
    InlineCompletion.getHandlerOrNull(editor)!!.update(
      InlineCompletionEvent.DocumentChange(TypingEvent.PairedEnclosureInsertion(')', editor.caretModel.offset), editor))
    // "a, b)" splits into gray "a, b" and the ")" that the editor already inserted.
    assertEquals(listOf("a, b", ")"), shown(editor).map { it.text })
    // The last element is skipped over, so accepting the suggestion does not duplicate the paired
    // ")".
    assertEquals(InlineCompletionSkipTextElement::class.java, shown(editor).last().javaClass)
  }

  @Test
  fun `a lookup shown over a multi-line suggestion cuts it to its first line`() {
    val editor = testEditor("x = <caret>\n")
    val proposal = AnalyzedMLCompletionProposal(RawMLCompletionProposal("foo(\n  1\n)", 0.9), MLCompletionProposalSuffix.EMPTY, CorrectnessAnalysisState.Unknown, 0)
    // The first-line part is null; only the full proposal is given.
    show(editor, proposal.suggestion, UserDataHolderBase().apply { putUserData(MLCompletionFirstLineModeInfo.KEY, MLCompletionFirstLineModeInfo(proposal, null)) })
    val lookup = LookupManager.getInstance(editor.project!!).showLookup(editor, emptyList())
    // A lookup change with no item is enough to trigger the cut.
    InlineCompletion.getHandlerOrNull(editor)!!.update(InlineCompletionEvent.LookupChange(LookupEvent(lookup, null)))
    // "foo(\n  1\n)" shrinks to its first line "foo(" plus its closer.
    assertEquals("foo()", shown(editor).joinToString("") { it.text })
    // The lookup is hidden so later tests start without one.
    LookupManager.getInstance(editor.project!!).hideActiveLookup()
  }
}
