// Stand-in for the IDE's coroutine progress reporting: steps are printed and run at once.
package com.intellij.platform.util.progress

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

class ProgressReporter internal constructor(private val size: Int) {
  suspend fun <T> indeterminateStep(text: String, action: suspend CoroutineScope.() -> T): T {
    println("[progress] $text")
    return coroutineScope { action() }
  }
}

/** Runs the action with a reporter of [size] steps; it returns when the action and its children have finished. */
suspend fun <T> reportProgressScope(size: Int, action: suspend CoroutineScope.(ProgressReporter) -> T): T =
  coroutineScope { action(ProgressReporter(size)) }

class SequentialProgressReporter internal constructor(private val size: Int) {
  /** Runs one of the [size] equal steps. */
  suspend fun <T> itemStep(text: String?, action: suspend CoroutineScope.() -> T): T {
    // The size is never used, so no fraction is reported, unlike the IDE's reporter.
    println("[progress] $text")
    return coroutineScope { action() }
  }
}

/** Runs the action with a reporter of [size] equal steps, one after another. */
suspend fun <T> reportSequentialProgress(size: Int, action: suspend (SequentialProgressReporter) -> T): T =
  action(SequentialProgressReporter(size))
