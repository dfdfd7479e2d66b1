// Stand-in for the IDE's modal progress: the work runs at once, blocking the caller.
package com.intellij.platform.ide.progress

import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking

/**
 * The project and title are ignored and no dialog is shown, unlike the IDE's modal progress.
 */
@Suppress("UNUSED_PARAMETER")
fun <T> runWithModalProgressBlocking(project: Project, title: String, action: suspend CoroutineScope.() -> T): T = runBlocking { action() }

/** Runs the work under a modal progress, here printed, suspending the caller until it ends. */
suspend fun <T> withModalProgress(project: Project, title: String, action: suspend CoroutineScope.() -> T): T {
  println("[progress] $title")
  return kotlinx.coroutines.coroutineScope { action() }
}
