package com.intellij.ml.inline.completion.impl.cache

import com.intellij.ml.inline.completion.impl.MLCompletionProposal
import kotlin.time.Duration

/**
 * Proposals by the place they were made, at most [capacity] of them, each for [ttl]; the oldest go first.
 */
class LightweightEditorCache<T : MLCompletionProposal>(private val capacity: Long, private val ttl: Duration) {
  private class Entry<T>(val key: LightweightCacheKey, val value: T, val created: Long)

  private val entries = ArrayDeque<Entry<T>>()

  /** The clock, in milliseconds. */
  internal var now: () -> Long = System::currentTimeMillis

  @Synchronized
  fun put(key: LightweightCacheKey, value: T) {
    // Putting the same suggestion at the same key again replaces the old entry and restarts its
    // time to live.
    entries.removeAll { it.key == key && it.value.suggestion == value.suggestion }
    entries.addLast(Entry(key, value, now()))
    // Capacity counts entries, and the oldest is evicted first.
    while (entries.size > capacity) entries.removeFirst()
  }

  @Synchronized
  fun getItems(): List<Pair<LightweightCacheKey, T>> = alive().map { it.key to it.value }

  @Synchronized
  fun getExact(key: LightweightCacheKey): T? = alive().lastOrNull { it.key == key }?.value

  /** Proposals made earlier in the same file whose first characters were typed since, newest first. */
  @Synchronized
  fun getMatching(key: LightweightCacheKey): List<Pair<LightweightCacheKey, T>> = alive().asReversed().filter { entry ->
    val typedLength = key.offset - entry.key.offset
    // Typing may not go backwards or past the end of the suggestion, which also keeps substring in
    // bounds. E.g. a 10-character suggestion made at offset 100 can match at offsets 100 to 110.
    typedLength in 0..entry.value.suggestion.length && key.extends(entry.key, entry.value.suggestion.substring(0, typedLength))
  }.map { it.key to it.value }

  @Synchronized
  fun clear() = entries.clear()

  private fun alive(): List<Entry<T>> {
    val limit = now() - ttl.inWholeMilliseconds
    // Expired entries are removed on each read, not on put.
    entries.removeAll { it.created < limit }
    return entries.toList()
  }
}
