/*
 * Keeps two caches of ML inline completion proposals, one for raw and one for analyzed proposals,
 * both built with the same capacity and time-to-live. A lookup can reuse a proposal cached at an
 * earlier offset by cutting off the first (current offset minus cached offset) characters of its
 * suggestion. Every put and every invalidate then fires onChange on the controller's shared
 * dispatcher, so listeners hear of each change.
 */
package com.intellij.ml.inline.completion.impl.cache

import com.intellij.ml.inline.completion.impl.AnalyzedMLCompletionProposal
import com.intellij.ml.inline.completion.impl.MLCompletionProposalsDetails
import com.intellij.ml.inline.completion.impl.RawMLCompletionProposal
import com.intellij.openapi.Disposable
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
abstract class MLInlineCompletionCache : Disposable {
  companion object {
    /**
     * Both caches get these limits of five minutes and 30 entries, but each cache holds its own
     * entries.
     */
    private val CACHE_TTL: Duration = 5.toDuration(DurationUnit.MINUTES)
    private const val CACHE_CAPACITY: Long = 30
  }

  private val rawCache = LightweightEditorCache<RawMLCompletionProposal>(CACHE_CAPACITY, CACHE_TTL)
  private val analyzedCache = LightweightEditorCache<AnalyzedMLCompletionProposal>(CACHE_CAPACITY, CACHE_TTL)

  /**
   * Snapshots read straight from the underlying caches; the controller gathers them across
   * extensions and projects.
   */
  val rawCacheItems: List<Pair<LightweightCacheKey, RawMLCompletionProposal>>
    get() = rawCache.getItems()
  val analyzedCacheItems: List<Pair<LightweightCacheKey, AnalyzedMLCompletionProposal>>
    get() = analyzedCache.getItems()

  fun cacheRaw(key: LightweightCacheKey, proposal: RawMLCompletionProposal) {
    rawCache.put(key, proposal)
    MLInlineCompletionCacheController.dispatcher.multicaster.onChange()
  }

  /**
   * For each matching entry, the first (key.offset - cacheKey.offset) characters of the stored
   * suggestion are cut off. For example, an entry cached at offset 10 with "foobar" and queried at
   * 13 gives the prefix "foo". Entries whose trimPrefix returns null, or whose result is empty,
   * are dropped. substring throws if that difference is negative or longer than the suggestion.
   */
  fun getCachedRaw(key: LightweightCacheKey): List<RawMLCompletionProposal> {
    return rawCache.getMatching(key).mapNotNull { (cacheKey, proposal) ->
      val trimmedPrefix = proposal.suggestion.substring(0, key.offset - cacheKey.offset)
      proposal.trimPrefix(trimmedPrefix)?.let { trimmed ->
        RawMLCompletionProposal(trimmed.suggestion, trimmed.score, trimmed.details.clone(true)).apply {
          details.set(MLCompletionProposalsDetails.CACHED_TRIMMED_PREFIX_LENGTH, trimmedPrefix.length)
        }
      }
    }.filter { it.suggestion.isNotEmpty() }
  }

  fun cacheAnalyzed(key: LightweightCacheKey, proposal: AnalyzedMLCompletionProposal) {
    analyzedCache.put(key, proposal)
    MLInlineCompletionCacheController.dispatcher.multicaster.onChange()
  }

  /**
   * An exact key hit is returned unchanged, before any suffix, postfix or matched-symbol check.
   * Otherwise, the first matching entry that passes canBeUsedForAnalyzedCache and stays non-empty
   * after trimming is returned.
   */
  fun getAnalyzed(key: LightweightCacheKey): AnalyzedMLCompletionProposal? {
    analyzedCache.getExact(key)?.let {
      return it
    }

    return analyzedCache.getMatching(key).firstNotNullOfOrNull { (cacheKey, proposal) ->
      if (!canBeUsedForAnalyzedCache(key, cacheKey, proposal)) return@firstNotNullOfOrNull null
      val trimmedPrefix = proposal.suggestion.substring(0, key.offset - cacheKey.offset)
      proposal.trimPrefix(trimmedPrefix)?.takeIf { !it.isEmpty() }
    }
  }

  /**
   * Clears both caches and notifies listeners once; dispose also comes here.
   */
  fun invalidate() {
    rawCache.clear()
    analyzedCache.clear()
    MLInlineCompletionCacheController.dispatcher.multicaster.onChange()
  }

  /**
   * Reuse requires the same lineSuffix and postfixHash, and every matched symbol index must be at
   * or beyond the offset difference. For example, indices [3, 5] allow a difference of 3 but not
   * 4. An entry without recorded indices passes.
   */
  private fun canBeUsedForAnalyzedCache(
    currentKey: LightweightCacheKey,
    cachedKey: LightweightCacheKey,
    cachedProposal: AnalyzedMLCompletionProposal,
  ): Boolean = when {
    currentKey.lineSuffix != cachedKey.lineSuffix -> false
    currentKey.postfixHash != cachedKey.postfixHash -> false
    else -> {
      val prefixDifference = currentKey.offset - cachedKey.offset
      cachedProposal.details[MLCompletionProposalsDetails.MATCHED_SYMBOLS_INDICES]?.all { it >= prefixDifference } ?: true
    }
  }

  /**
   * Counts as empty when the suggestion has no characters beyond its matched symbols, for example
   * "ab" with two matched indices.
   */
  private fun AnalyzedMLCompletionProposal.isEmpty(): Boolean {
    if (suggestion.isEmpty()) return true
    val matchedSymbolsSize = details[MLCompletionProposalsDetails.MATCHED_SYMBOLS_INDICES]?.size ?: 0
    return suggestion.length <= matchedSymbolsSize
  }

  override fun dispose() {
    invalidate()
  }
}
