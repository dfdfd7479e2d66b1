/*
 * Caches one generation pipeline per key and evicts the least recently used one when more than
 * maxPipelines are held. get refreshes a live pipeline's timestamp, but drops a dead one and
 * blocks its relaunch for a registry-set delay, which shouldProhibitLoad reports. Only store takes
 * the mutex; reads use the concurrent maps directly.
 */
package org.jetbrains.completion.full.line.impl.platform

import com.intellij.openapi.util.registry.Registry
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.jetbrains.annotations.TestOnly
import org.jetbrains.completion.full.line.FullLineCompletionGenerator
import org.jetbrains.completion.full.line.local.suggest.collector.FullLineGenerationFacade
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Duration.Companion.minutes

class PipelineStorage<K : Any, G : FullLineCompletionGenerator>(private val maxPipelines: Int) {
    private val pipelines = ConcurrentHashMap<K, Storage>()
    /**
     * Epoch-millisecond deadline per key before which loading must not be retried.
     */
    private val prohibitLaunchUntil = ConcurrentHashMap<K, Long>()
    private val mutex = Mutex()

    private inner class Storage(val pipeline: FullLineGenerationFacade<G>, val lastUsedTimestamp: Long)

    private fun createStorage(generationFacade: FullLineGenerationFacade<G>): Storage {
        return Storage(generationFacade, System.currentTimeMillis())
    }

    fun get(key: K): FullLineGenerationFacade<G>? {
        // We have no synchronization but we are always returning a valid pipeline
        // in case concurrent puts.
        val storage = pipelines[key] ?: return null
        if (!storage.pipeline.generator.isAlive) {
            prohibitLaunchUntil[key] = System.currentTimeMillis()
                .plus(Registry.get("full.line.native.server.restart.delay.minutes").asInteger().minutes.inWholeMilliseconds)
            pipelines.remove(key)
            return null
        }

        // Swaps in a fresh timestamp for LRU ordering; replace only succeeds if the entry is still
        // the one read, so a concurrent store is not overwritten.
        pipelines.replace(key, storage, createStorage(storage.pipeline))

        return pipelines[key]?.pipeline
    }

    fun shouldProhibitLoad(key: K): Boolean {
        // Strict comparison: a deadline equal to now no longer prohibits, and a key with no
        // deadline is never prohibited.
        return prohibitLaunchUntil[key]?.let { it > System.currentTimeMillis() } ?: false
    }

    suspend fun store(key: K, generation: FullLineGenerationFacade<G>) = mutex.withLock {
        pipelines[key] = createStorage(generation)

        // Insert first, then evict: with maxPipelines 2 and timestamps 100, 200 and 300, the entry
        // at 100 is removed and its generator shut down.
        if (pipelines.size > maxPipelines) {
            val oldest = pipelines.minByOrNull { it.value.lastUsedTimestamp }
            if (oldest != null) {
                pipelines.remove(oldest.key)
                oldest.value.pipeline.generator.shutdown()
                prohibitLaunchUntil.remove(oldest.key)
            }
        }

    }

    fun clear() {
        val iterator = pipelines.entries.iterator()
        while (iterator.hasNext()) {
            val next = iterator.next()
            val pipeline = next.value.pipeline
            // Removed before shutdown so get stops returning it; relaunch deadlines are left in
            // place.
            iterator.remove()
            pipeline.generator.shutdown()
        }
    }

    @TestOnly
    internal fun setCurrentTimeToProhibitLaunchUntil() {
        prohibitLaunchUntil.replaceAll { _, _ -> System.currentTimeMillis() }
    }
}
