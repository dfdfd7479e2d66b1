// Stand-in for the IDE's progress API: cancellation checks and running blocking code under a coroutine's job.
package com.intellij.openapi.progress

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

class ProcessCanceledException : RuntimeException()

interface ProgressIndicator {
  val isCanceled: Boolean
  fun checkCanceled() { if (isCanceled) throw ProcessCanceledException() }
}

class ProgressManager private constructor() {
  val progressIndicator: ProgressIndicator? get() = null

  companion object {
    private val instance = ProgressManager()
    @JvmStatic fun getInstance(): ProgressManager = instance
    @JvmStatic fun checkCanceled() { if (Thread.currentThread().isInterrupted) throw ProcessCanceledException() }
  }
}

suspend fun checkCanceled() = coroutineContext.ensureActive()

suspend fun <T> coroutineToIndicator(action: () -> T): T { coroutineContext.ensureActive(); return action() }

fun <T> blockingContextToIndicator(action: () -> T): T = action()
