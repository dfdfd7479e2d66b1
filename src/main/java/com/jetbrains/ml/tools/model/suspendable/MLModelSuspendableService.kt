/*
 * Caches one model from the wrapped loader and loads it lazily for coroutines. Concurrent callers
 * share one in-flight Deferred, which runs in a supervisor scope on the IO dispatcher. A lock
 * guards the cached model, the pending Deferred and a version counter. unloadModel increments the
 * version, so a load that finishes afterwards still returns its model to its awaiters but does not
 * cache it. The accessors only read the cache and never start a load.
 */
package com.jetbrains.ml.tools.model.suspendable

import com.jetbrains.ml.api.model.MLModel
import com.jetbrains.ml.api.model.MLModelLoader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import java.lang.ref.WeakReference
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

open class MLModelSuspendableService<M : MLModel<out P>, P>(
        private val loader: MLModelLoader<out M, out P>
) {
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val lock = ReentrantLock()

    @Volatile
    private var loadDeferred: Deferred<M>? = null
    @Volatile
    private var model: M? = null
    /**
     * This field is not volatile, so it is only read and written while the lock is held.
     */
    private var version = 0L

    suspend fun loadModel(parameters: Map<String, Any?>? = null): M {
        model?.let { return it }
        val deferred = lock.withLock {
            // The check is repeated under the lock because another load may have completed after
            // the unlocked check above.
            model?.let { return it }
            // If a load is already in flight it is reused, and the parameters of this call are
            // then ignored.
            loadDeferred ?: run {
                val currentVersion = version
                coroutineScope.async {
                    try {
                        val loadedModel = withContext(Dispatchers.IO) {
                            loader.loadModelOnThisThread(parameters)
                        }
                        // The model is not kept if it was unloaded while loading
                        lock.withLock {
                            if (version == currentVersion) {
                                model = loadedModel
                            }
                        }
                        loadedModel
                    } finally {
                        // This runs on success, failure and cancellation, so the next loadModel
                        // call can start a fresh attempt.
                        lock.withLock { loadDeferred = null }
                    }
                }.also {
                    loadDeferred = it
                }
            }
        }
        return deferred.await()
    }

    fun unloadModel() {
        lock.withLock {
            loadDeferred?.cancel()
            loadDeferred = null
            model = null
            version++
        }
    }

    fun getModel(): WeakReference<M>? = model?.let { WeakReference(it) }

    fun <T> useModelOrNull(action: (M) -> T?): T? = model?.let { action(it) }

    fun <T> useModelOrDefault(default: () -> T, action: (M) -> T?): T = model?.let { action(it) } ?: default()

    fun getModelOwnership(): M? = model
}
