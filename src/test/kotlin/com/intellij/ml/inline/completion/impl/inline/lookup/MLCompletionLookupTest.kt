/*
 * Tests how ML proposals work with the classic completion lookup. With the lookup-item UX mode, a
 * cached proposal is offered as the first lookup item, ahead of other contributors' results. The
 * ML char filter keeps that item while typed characters match and hides the lookup otherwise.
 * Choosing any lookup item starts a session of the ML provider with its next suggestion.
 * TestProvider and TestItems are reused by the other inline tests, and the mode is reset after
 * each test.
 */
package com.intellij.ml.inline.completion.impl.inline.lookup

import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionResult
import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.codeInsight.completion.CompletionSorter
import com.intellij.codeInsight.completion.PrefixMatcher
import com.intellij.codeInsight.inline.completion.InlineCompletionEvent
import com.intellij.codeInsight.inline.completion.InlineCompletionProvider
import com.intellij.codeInsight.inline.completion.InlineCompletionProviderID
import com.intellij.codeInsight.inline.completion.InlineCompletionRequest
import com.intellij.codeInsight.inline.completion.elements.InlineCompletionGrayTextElement
import com.intellij.codeInsight.inline.completion.session.InlineCompletionSession
import com.intellij.codeInsight.inline.completion.suggestion.InlineCompletionSingleSuggestion
import com.intellij.codeInsight.inline.completion.suggestion.InlineCompletionSuggestion
import com.intellij.codeInsight.lookup.CharFilter
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupManager
import com.intellij.ml.inline.completion.impl.AnalyzedMLCompletionProposal
import com.intellij.ml.inline.completion.impl.MLCompletionProposalSuffix
import com.intellij.ml.inline.completion.impl.MLCompletionUxMode
import com.intellij.ml.inline.completion.impl.RawMLCompletionProposal
import com.intellij.ml.inline.completion.impl.cache.LightweightCacheKey
import com.intellij.ml.inline.completion.impl.cache.MLInlineCompletionCache
import com.intellij.ml.inline.completion.impl.configuration.MLCompletionSettings
import com.intellij.ml.inline.completion.impl.inline.MLCompletionDebounce
import com.intellij.ml.inline.completion.impl.inline.MLCompletionInsertHandler
import com.intellij.ml.inline.completion.impl.inline.MLCompletionSuggestionUpdateManager
import com.intellij.ml.inline.completion.impl.inline.MLInlineCompletionProvider
import com.intellij.ml.inline.completion.impl.postprocessing.analyzer.CorrectnessAnalysisState
import com.intellij.ml.inline.completion.impl.registerExtension
import com.intellij.ml.inline.completion.impl.testEditor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDocumentManager
import kotlinx.coroutines.flow.flowOf
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.function.Consumer
import javax.swing.SwingUtilities
import kotlin.time.Duration

class MLCompletionLookupTest {
  /** An ML provider that answers the calls it makes itself. */
  open class TestProvider : MLInlineCompletionProvider() {
    /**
     * The same id is shared with the update manager of the inline tests.
     */
    override val id = InlineCompletionProviderID("test.ml")
    /**
     * Accepts only manual calls that also pass the inherited applicability check.
     */
    override fun isEnabled(event: InlineCompletionEvent) = event is InlineCompletionEvent.ManualCall && isApplicableEvent(event)
    override suspend fun getSuggestionDebounced(request: InlineCompletionRequest): InlineCompletionSuggestion =
      InlineCompletionSingleSuggestion.build(elements = flowOf(InlineCompletionGrayTextElement("next()")))
    /**
     * Throws if reached. Subclasses in other tests override this and the next method when they
     * need them.
     */
    override fun getInsertHandler(): MLCompletionInsertHandler = error("not used")
    override fun getSuggestionUpdateManager(): MLCompletionSuggestionUpdateManager = error("not used")
    /**
     * Zero debounces, so a suggestion is produced without waiting.
     */
    override fun getDebounce(): MLCompletionDebounce = object : MLCompletionDebounce() {
      override fun getDefaultProviderDebounce(request: InlineCompletionRequest) = Duration.ZERO
      override fun getContextCollectionDebounce(request: InlineCompletionRequest) = Duration.ZERO
    }
  }

  class TestItems : MLCompletionLookupItemProvider() {
    override val icon = javax.swing.ImageIcon()
    /**
     * Applies only to sessions of TestProvider or its subclasses.
     */
    override fun isApplicableInlineProvider(provider: InlineCompletionProvider) = provider is TestProvider
    override fun getCacheService(project: Project): MLInlineCompletionCache = cache

    companion object {
      /**
       * A single cache in the companion, so the test can fill it before the contributor reads it.
       */
      val cache = object : MLInlineCompletionCache() {}
    }
  }

  /**
   * Records every result passed to it. runRemainingContributors hands the given results to the
   * consumer, standing in for the other contributors.
   */
  private class Results(matcher: PrefixMatcher, private val others: List<CompletionResult>) : CompletionResultSet(matcher) {
    val passed = mutableListOf<CompletionResult>()
    override fun passResult(result: CompletionResult) { passed += result }
    override fun runRemainingContributors(parameters: CompletionParameters, consumer: Consumer<CompletionResult>) = others.forEach { consumer.accept(it) }
  }

  private class Plain(override val lookupString: String) : LookupElement()

  @AfterEach
  fun independentMode() {
    MLCompletionSettings.getInstance().state.uxMode = MLCompletionUxMode.Independent
  }

  @Test
  fun `with the lookup open the cached proposal comes first as a lookup item, and typing keeps or hides it`() {
    registerExtension("com.intellij.ml.inline.completion.lookupItemProvider", TestItems::class.java)
    MLCompletionSettings.getInstance().state.uxMode = MLCompletionUxMode.LookupItemWhenCollision
    // The caret follows "to", which is the lookup prefix.
    val editor = testEditor("total = 1\nx = to<caret>\n")
    // Cached under the editor's key as the rest of a line that starts with "to".
    TestItems.cache.cacheAnalyzed(LightweightCacheKey.of(editor),
      AnalyzedMLCompletionProposal(RawMLCompletionProposal("tal + 1\nprint(x)", 0.9), MLCompletionProposalSuffix.EMPTY, CorrectnessAnalysisState.Unknown, 0))
    val file = PsiDocumentManager.getInstance(editor.project!!).getPsiFile(editor.document)!!
    val other = CompletionResult.wrap(Plain("total"), PrefixMatcher.Plain("to"), CompletionSorter.emptySorter())!!
    val results = Results(PrefixMatcher.Plain("to"), listOf(other))

    // The position element is taken one character before the caret, inside the typed "to".
    MLCompletionContributor().fillCompletionVariants(CompletionParameters(file.findElementAt(editor.caretModel.offset - 1)!!, file, editor, editor.caretModel.offset), results)
    // The ML item is passed first, before the other contributors' result.
    val ml = results.passed.first()
    assertTrue(MLCompletionLookupElement.isInstance(ml.lookupElement))
    assertEquals(other, results.passed[1])
    assertTrue(ml.prefixMatcher.prefixMatches(ml.lookupElement))
    // The typed prefix "to" plus the cached first line "tal + 1" gives "total + 1". The text after
    // the line break is left out.
    assertEquals("total + 1", ml.lookupElement.lookupString)

    val lookup = LookupManager.getInstance(editor.project!!).showLookup(editor, listOf(ml.lookupElement, other.lookupElement))
    // With prefix length 2, "t" extends "to" to "tot", which still matches "total + 1".
    assertEquals(CharFilter.Result.ADD_TO_PREFIX, MLCompletionCharFilter().acceptChar('t', 2, lookup))
    // "(" matches neither item, so the lookup is hidden.
    assertEquals(CharFilter.Result.HIDE_LOOKUP, MLCompletionCharFilter().acceptChar('(', 2, lookup))
    LookupManager.getInstance(editor.project!!).hideActiveLookup()
  }

  @Test
  fun `choosing a lookup item asks the ML providers for a proposal after it`() {
    registerExtension("com.intellij.inline.completion.provider", TestProvider::class.java)
    val editor = testEditor("x = pri<caret>\n")
    val lookup = LookupManager.getInstance(editor.project!!).showLookup(editor, listOf(Plain("print")))
    // Inserts "print" as the chosen item.
    lookup.finishLookup()
    // Flushes the EDT, so the ML request queued by the insertion has run.
    SwingUtilities.invokeAndWait {}
    val session = InlineCompletionSession.getOrNull(editor)
    assertTrue(session?.provider is TestProvider, "a session of the ML provider")
    // The new session shows TestProvider's fixed suggestion.
    assertEquals("next()", session!!.context.state.elements.joinToString("") { it.text })
    LookupManager.getInstance(editor.project!!).hideActiveLookup()
  }
}
