/*
 * Checks that accepting the first line of a multi-line proposal inserts only that line and caches
 * the remainder. It also checks that a new ML session follows straight away. The session is
 * started by hand with first-line mode data, then accepted through the inline completion handler.
 * The EDT queue is flushed so that the follow-up request has run before the final check.
 */
package com.intellij.ml.inline.completion.impl.inline

import com.intellij.codeInsight.inline.completion.InlineCompletion
import com.intellij.codeInsight.inline.completion.InlineCompletionEvent
import com.intellij.codeInsight.inline.completion.elements.InlineCompletionGrayTextElement
import com.intellij.codeInsight.inline.completion.session.InlineCompletionSession
import com.intellij.lang.Language
import com.intellij.ml.inline.completion.impl.AnalyzedMLCompletionProposal
import com.intellij.ml.inline.completion.impl.MLCompletionProposalSuffix
import com.intellij.ml.inline.completion.impl.RawMLCompletionProposal
import com.intellij.ml.inline.completion.impl.TestKit
import com.intellij.ml.inline.completion.impl.cache.MLInlineCompletionCache
import com.intellij.ml.inline.completion.impl.inline.lookup.MLCompletionLookupTest
import com.intellij.ml.inline.completion.impl.kit.MLCompletionLanguageKit
import com.intellij.ml.inline.completion.impl.postprocessing.analyzer.CorrectnessAnalysisState
import com.intellij.ml.inline.completion.impl.postprocessing.enclosure.MLCompletionProposalsContext
import com.intellij.ml.inline.completion.impl.registerExtension
import com.intellij.ml.inline.completion.impl.testEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.psi.PsiDocumentManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import javax.swing.SwingUtilities

class MLCompletionInsertHandlerTest {
  /**
   * Uses the test provider's id.
   */
  class TestInsertHandler : MLCompletionInsertHandler(MLCompletionLookupTest.TestProvider().id) {
    override fun getLanguageKit(language: Language): MLCompletionLanguageKit = TestKit
    /**
     * A new scope on the default dispatcher for each call.
     */
    override fun getCoroutineScope(project: Project): CoroutineScope = CoroutineScope(Dispatchers.Default)
    override fun getCacheService(project: Project): MLInlineCompletionCache = cache

    companion object {
      /**
       * A single cache in the companion, so the test can read what the handler stored.
       */
      val cache = object : MLInlineCompletionCache() {}
    }
  }

  /**
   * Differs from TestProvider only by handing out the test insert handler. The shown session runs
   * under this provider.
   */
  class InsertingProvider : MLCompletionLookupTest.TestProvider() {
    override fun getInsertHandler(): MLCompletionInsertHandler = TestInsertHandler()
  }

  @Test
  fun `accepting the first line of a multi-line proposal caches the rest and asks for it at once`() {
    // Plain TestProvider answers manual calls. It is the provider expected to own the follow-up
    // session.
    registerExtension("com.intellij.inline.completion.provider", MLCompletionLookupTest.TestProvider::class.java)
    val editor = testEditor("x = <caret>\n")
    val file = PsiDocumentManager.getInstance(editor.project!!).getPsiFile(editor.document)!!
    val proposal = AnalyzedMLCompletionProposal(RawMLCompletionProposal("foo(\n  1\n)", 0.9), MLCompletionProposalSuffix.EMPTY, CorrectnessAnalysisState.Unknown, 0)
    val context = MLCompletionProposalsContext(TestKit, editor, editor.caretModel.offset, file)
    val firstLine = with(MLCompletionMultilineUtils) { listOf(InlineCompletionGrayTextElement(proposal.suggestion)).extractFirstLine(context) }
    // The session data carries the full proposal and its split, so on insert the handler can tell
    // a first line from the whole proposal.
    val data = UserDataHolderBase().apply { putUserData(MLCompletionFirstLineModeInfo.KEY, MLCompletionFirstLineModeInfo(proposal, firstLine)) }
    val request = InlineCompletionEvent.DirectCall(editor, editor.caretModel.currentCaret).toRequest()!!
    // The session shows only the first-line elements.
    InlineCompletionSession.start(editor, InsertingProvider(), request, firstLine.firstLine, data)

    InlineCompletion.getHandlerOrNull(editor)!!.insert()
    // Only "foo(" is typed into "x = \n" at offset 4, giving "x = foo(\n". The ")" shown at the
    // line's end is not inserted.
    assertEquals("x = foo(\n", editor.document.text)
    // The cached rest is "\n  1\n": the text after "foo(" without the closing ")".
    assertEquals(listOf("\n  1\n"), TestInsertHandler.cache.analyzedCacheItems.map { it.second.suggestion })
    // An empty task run on the EDT flushes the events queued before it, including the follow-up
    // request.
    SwingUtilities.invokeAndWait {}
    assertTrue(InlineCompletionSession.getOrNull(editor)?.provider is MLCompletionLookupTest.TestProvider, "the rest is asked for")
  }
}
