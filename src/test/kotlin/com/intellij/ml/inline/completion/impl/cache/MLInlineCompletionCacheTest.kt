/*
 * Tests the ML proposal caches. A raw proposal cached under an editor key is served, trimmed by
 * the typed text and tagged with the trimmed length, only while the typed text still matches its
 * start. The static controller calls list and clear the caches of every registered controller. The
 * second test drives LightweightEditorCache with an injected clock to check lifetime and capacity.
 */
package com.intellij.ml.inline.completion.impl.cache

import com.intellij.ml.inline.completion.impl.MLCompletionProposalsDetails
import com.intellij.ml.inline.completion.impl.RawMLCompletionProposal
import com.intellij.ml.inline.completion.impl.registerExtension
import com.intellij.ml.inline.completion.impl.testEditor
import com.intellij.openapi.application.runWriteAction
import com.intellij.openapi.project.Project
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import kotlin.time.Duration.Companion.minutes

class MLInlineCompletionCacheTest {
  /**
   * An empty subclass, so the cache can be instantiated.
   */
  class TestCache : MLInlineCompletionCache()

  class TestController : MLInlineCompletionCacheController {
    /**
     * One cache per project, created on first request.
     */
    override fun getCacheService(project: Project): MLInlineCompletionCache = caches.getOrPut(project) { TestCache() }

    companion object {
      /**
       * Kept in the companion, so the instance created through the extension point and the one
       * built in the test share the same caches.
       */
      val caches = mutableMapOf<Project, MLInlineCompletionCache>()
    }
  }

  @Test
  fun `a cached proposal is served, trimmed, once its start is typed, and the controllers clear the caches`() {
    // Registration lets the static getAllRawCacheItems and invalidateAllCaches reach this
    // controller's caches.
    registerExtension("com.intellij.ml.inline.completion.cacheController", TestController::class.java)
    val editor = testEditor("x = <caret>\n")
    val cache = TestController().getCacheService(editor.project!!)
    cache.cacheRaw(LightweightCacheKey.of(editor), RawMLCompletionProposal("total + 1", 0.9))

    runWriteAction { editor.document.insertString(editor.caretModel.offset, "to") }
    val served = cache.getCachedRaw(LightweightCacheKey.of(editor)).single()
    // "total + 1" with "to" already typed leaves "tal + 1", and the details record the 2 trimmed
    // characters.
    assertEquals("tal + 1", served.suggestion)
    assertEquals(2, served.details[MLCompletionProposalsDetails.CACHED_TRIMMED_PREFIX_LENGTH])

    runWriteAction { editor.document.insertString(editor.caretModel.offset, "p") }
    // Once the typed text stops matching the proposal's start, nothing is served.
    assertTrue(cache.getCachedRaw(LightweightCacheKey.of(editor)).isEmpty(), "typed text that differs from the proposal")

    // The entry itself remains after the failed lookup, which is why one item is counted here.
    assertEquals(1, MLInlineCompletionCacheController.getAllRawCacheItems().size)
    MLInlineCompletionCacheController.invalidateAllCaches()
    assertTrue(MLInlineCompletionCacheController.getAllRawCacheItems().isEmpty())
  }

  @Test
  fun `entries expire after their lifetime and the oldest go beyond the capacity`() {
    val editor = testEditor("y = <caret>\n")
    val key = LightweightCacheKey.of(editor)
    var now = 0L
    // Capacity is 2 and lifetime is 5 minutes. The clock reads the local `now` in milliseconds, so
    // the test moves time by hand.
    val cache = LightweightEditorCache<RawMLCompletionProposal>(2, 5.minutes).also { it.now = { now } }
    cache.put(key, RawMLCompletionProposal("a", 0.9))
    now = 60_000
    cache.put(key, RawMLCompletionProposal("b", 0.9))
    // A third entry exceeds the capacity of 2, so the oldest one, "a", is evicted.
    cache.put(key, RawMLCompletionProposal("c", 0.9))
    assertEquals(listOf("b", "c"), cache.getItems().map { it.second.suggestion })
    // At 360001 ms, "b" and "c" (stored at 60000) are 300001 ms old, just past the 300000 ms
    // lifetime, so both have expired.
    now = 5 * 60_000 + 60_001
    assertTrue(cache.getItems().isEmpty())
  }
}
