/*
 * Keeps one list of Spring context items per project, stored under the single key Unit in a
 * Caffeine cache. An entry stays until five minutes pass without a read or write. getCachedContext
 * returns it, or null once it has expired, and cacheContext replaces it.
 */
package com.intellij.ml.llm.javaee.spring.completion.context

import com.github.benmanes.caffeine.cache.Cache
import com.github.benmanes.caffeine.cache.Caffeine
import com.intellij.ml.llm.completion.cloud.context.mainEditor.ContextItem
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import java.util.concurrent.TimeUnit
import kotlin.time.DurationUnit
import kotlin.time.toDuration

@Service(Service.Level.PROJECT)
internal class SpringContextCache {

    companion object {
        /**
         * Only whole minutes reach the cache, because the builder reads inWholeMinutes, so 5
         * minutes becomes exactly 5.
         */
        private val CACHE_TTL = 5.toDuration(DurationUnit.MINUTES)
        /**
         * One entry is enough, since every read and write uses the same Unit key.
         */
        private const val CACHE_SIZE = 1L

        fun getInstance(project: Project): SpringContextCache = project.service()
    }

    /**
     * expireAfterAccess resets the timer on each getIfPresent, so an entry read at least every
     * five minutes never expires.
     */
    private val cache: Cache<Unit, List<ContextItem>> = Caffeine
        .newBuilder()
        .maximumSize(CACHE_SIZE)
        .expireAfterAccess(CACHE_TTL.inWholeMinutes, TimeUnit.MINUTES)
        .build()


    /**
     * Returns null if nothing has been stored yet or the entry has expired.
     */
    fun getCachedContext(): List<ContextItem>? {
        return cache.getIfPresent(Unit)
    }

    fun cacheContext(value: List<ContextItem>) {
        cache.put(Unit, value)
    }
}
