package com.intellij.ml.inline.completion.impl.cache

import com.github.benmanes.caffeine.cache.Cache
import com.github.benmanes.caffeine.cache.Caffeine
import java.util.concurrent.TimeUnit

/**
 * Small in-memory caches of the completion code.
 */
object Caching {
  /** A cache of at most [maximumSize] entries, each kept [expireAfterMinutes] minutes after it was written. */
  fun <K : Any, V : Any> default(maximumSize: Long, expireAfterMinutes: Long): Cache<K, V> =
    Caffeine.newBuilder().maximumSize(maximumSize).expireAfterWrite(expireAfterMinutes, TimeUnit.MINUTES).build()
}
