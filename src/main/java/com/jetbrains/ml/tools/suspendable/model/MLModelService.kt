package com.jetbrains.ml.tools.suspendable.model

import com.jetbrains.ml.api.model.MLModel
import com.jetbrains.ml.api.model.suspendable.MLModelLoader
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write
import kotlin.time.Duration

/**
 * Holds one model through the states NotLoaded, Loading, Loaded and NotAvailable. State changes
 * happen under the write lock and reads under the read lock.
 */
class MLModelService<M : MLModel<out P>, P>(mlModelLoader: MLModelLoader<out M, out P>) {

    /**
     * The loader only produces models, so treating it as MLModelLoader<M, P> lets its result be
     * stored in the status types.
     */
    @Suppress("UNCHECKED_CAST")
    private val mlModelLoader = mlModelLoader as MLModelLoader<M, P>
    private val lock = ReentrantReadWriteLock()
    private var mlModelStatus: MLModelStatus<M, P> = MLModelStatus.NotLoaded()


    @Suppress("unused")
    suspend fun loadMLModel(parameters: Map<String, Any>? = null): M {
        val futureMLModel = CompletableFuture<M>()
        lock.write {
            // Loading is allowed only from NotLoaded. A second call, or a call after a failure, throws
            // until unloadMLModel resets the status.
            if (mlModelStatus !is MLModelStatus.NotLoaded<*, *>) {
                val errorMessage = "Status is '${mlModelStatus::class.java.simpleName}'"
                throw IllegalStateException(errorMessage)
            }
            // Loading is set before the load starts, so readers see its future and can wait on it.
            mlModelStatus = MLModelStatus.Loading(futureMLModel)
        }
        return try {
            val mlModel = mlModelLoader.loadModel(parameters)
            // The future is completed before the status changes, so waiters blocked in get()
            // receive the model.
            futureMLModel.complete(mlModel)
            lock.write { mlModelStatus = MLModelStatus.Loaded(mlModel) }
            mlModel
        } catch (e: Throwable) {
            futureMLModel.completeExceptionally(e)
            // The failure is kept so that later getters rethrow this same exception.
            lock.write { mlModelStatus = MLModelStatus.NotAvailable(e) }
            throw e
        }
    }

    /**
     * Returns the ML model.
     * If [allowBlockingUntilModelIsLoaded] is `true`, waits for the model to be loaded if it's not ready yet.
     * Otherwise, throws an exception if the model is not ready to use.
     *
     * @param waitingMLModelToLoad Only used when [allowBlockingUntilModelIsLoaded] is true.
     *  The duration for which to wait for the ML model to load, after which an exception is thrown.
     *  If `null`, waits indefinitely.
     * @throws MLModelNotReady if requested ML Calculation can't be executed because the model is not ready to use.
     */
    fun getMLModelOrThrow(
        allowBlockingUntilModelIsLoaded: Boolean = false,
        waitingMLModelToLoad: Duration? = null,
    ): M = lock.read {
        when (val status = mlModelStatus) {
            is MLModelStatus.Loaded -> status.mlModel
            is MLModelStatus.Loading -> {
                if (allowBlockingUntilModelIsLoaded) {
                    val model = if (waitingMLModelToLoad != null)
                        try {
                            // For example, 2 seconds becomes 2_000_000_000 ns. A timeout is
                            // reported as MLModelNotReady.
                            status.indicator.get(waitingMLModelToLoad.inWholeNanoseconds, TimeUnit.NANOSECONDS)
                        } catch (e: TimeoutException) {
                            throw MLModelNotReady(e)
                        }
                    else
                        status.indicator.get()
                    model!!
                } else {
                    throw MLModelNotReady(null)
                }
            }
            is MLModelStatus.NotAvailable -> throw status.exception
            is MLModelStatus.NotLoaded -> error("ML model has not been loaded")
        }
    }

    /**
     * Returns the ML model, or `null` if it is still loading and blocking is not allowed
     * or the wait timed out.
     */
    fun getModelOrNull(
        allowBlockingUntilModelIsLoaded: Boolean = false,
        waitingMLModelToLoad: Duration? = null,
    ): M? = lock.read {
        when (val status = mlModelStatus) {
            is MLModelStatus.Loaded -> status.mlModel
            is MLModelStatus.Loading -> {
                if (allowBlockingUntilModelIsLoaded) {
                    if (waitingMLModelToLoad != null)
                        try {
                            status.indicator.get(waitingMLModelToLoad.inWholeNanoseconds, TimeUnit.NANOSECONDS)
                        } catch (e: TimeoutException) {
                            // Unlike getMLModelOrThrow, a timeout yields null instead of an
                            // exception.
                            null
                        }
                    else
                        status.indicator.get()
                } else {
                    null
                }
            }
            is MLModelStatus.NotAvailable -> throw status.exception
            is MLModelStatus.NotLoaded -> error(
                """
        ML model's loading process has not been started yet.
        You must explicitly call ${this}.loadMLModel
        """.trimIndent()
            )
        }
    }

    @Suppress("unused")
    fun unloadMLModel(): Any = lock.write {
        // Returns Unit, except while loading, where it returns the result of cancel(true).
        when (val status = mlModelStatus) {
            is MLModelStatus.Loaded -> {
                // Returning to NotLoaded lets loadMLModel run again.
                mlModelStatus = MLModelStatus.NotLoaded()
                Unit
            }
            is MLModelStatus.Loading -> status.indicator.cancel(true)
            is MLModelStatus.NotAvailable -> {
                mlModelStatus = MLModelStatus.NotLoaded()
                Unit
            }
            is MLModelStatus.NotLoaded -> Unit
        }
    }
}
