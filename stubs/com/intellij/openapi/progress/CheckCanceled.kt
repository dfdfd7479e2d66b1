// Stand-in for the IDE's coroutine cancellation check.
package com.intellij.openapi.progress

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

suspend fun checkCanceled() = currentCoroutineContext().ensureActive()
