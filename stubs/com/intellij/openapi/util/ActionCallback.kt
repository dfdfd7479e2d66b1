// Stand-in for the IDE's action callback: done or rejected once, awaited by coroutines.
package com.intellij.openapi.util

import kotlinx.coroutines.CompletableDeferred

class ActionCallback {
  internal val result = CompletableDeferred<Unit>()
  var error: String? = null
    private set

  fun setDone(): ActionCallback = apply { result.complete(Unit) }

  fun reject(error: String?): ActionCallback = apply {
    this.error = error ?: "rejected"
    result.complete(Unit)
  }
}

/** Returns once the callback is done or rejected. */
suspend fun ActionCallback.await() = result.await()
