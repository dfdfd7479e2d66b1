/*
 * Declares a generic suspend contract that sends a text completion request for a project and
 * returns candidate strings as an array, or null.
 */
package com.intellij.ml.inline.completion.api

import com.intellij.openapi.project.Project
import org.jetbrains.annotations.ApiStatus

@Deprecated("Use CloudCompletionTextNetworkImpl instead", ReplaceWith("CloudCompletionTextNetworkImpl"))
@ApiStatus.Internal
interface CloudCompletionTextNetworkAPI<Req> {
  suspend fun sendTextCompletionsTask(project: Project, data: Req): Array<String>?

  companion object {
    // Kotlin calls fail to compile, and a call that still runs throws NotImplementedError.
    @Deprecated("will be rollbacked after AIA april release", level = DeprecationLevel.ERROR)
    fun <Req> getInstance(): CloudCompletionTextNetworkAPI<Req> {
      TODO("left for compatibility due to fast releases")
    }
  }
}
