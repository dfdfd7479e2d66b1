// Stand-in for the IDE's progress API: tasks run at once on the calling thread, then their success handler.
package com.intellij.openapi.progress

import com.intellij.openapi.project.Project
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

class ProcessCanceledException : RuntimeException()

open class EmptyProgressIndicator : com.intellij.openapi.progress.util.ProgressIndicatorBase()

object ProgressManager {
  @JvmStatic fun getInstance(): ProgressManager = this
  /**
   * Never throws here, unlike the IDE, which throws ProcessCanceledException once the current
   * indicator is canceled.
   */
  @JvmStatic fun checkCanceled() {}
  val progressIndicator: ProgressIndicator? get() = null
  fun run(task: Task) = task.queue()
}

abstract class Task(val project: Project?, val title: String) {
  abstract fun run(indicator: ProgressIndicator)
  open fun onSuccess() {}
  open fun onThrowable(error: Throwable) { throw error }
  open fun onFinished() {}

  fun queue() {
    try {
      run(com.intellij.openapi.progress.util.ProgressIndicatorBase())
      onSuccess()
    }
    catch (e: Throwable) {
      onThrowable(e)
    }
    finally {
      onFinished()
    }
  }

  abstract class Backgroundable(project: Project?, title: String, val canBeCancelled: Boolean = true) : Task(project, title)
}

/** Runs blocking [action] under the calling coroutine's job. */
suspend fun <T> coroutineToIndicator(action: () -> T): T { coroutineContext.ensureActive(); return action() }

fun <T> blockingContextToIndicator(action: () -> T): T = action()
