// Stand-in for the IDE's child coroutine scopes.
package com.intellij.platform.util.coroutines

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.Job

/** A scope whose job is a child of this scope's job. */
fun CoroutineScope.childScope(name: String): CoroutineScope =
  CoroutineScope(coroutineContext + SupervisorJob(coroutineContext[Job]) + CoroutineName(name))
