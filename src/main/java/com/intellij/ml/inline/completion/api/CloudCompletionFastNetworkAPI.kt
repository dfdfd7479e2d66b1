/*
 * Declares a generic suspend contract that sends one fast completion request of type Req for a
 * project, with an optional tag, and returns a Flow of nullable Res values.
 */
package com.intellij.ml.inline.completion.api

import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.Flow
import org.jetbrains.annotations.ApiStatus

@Deprecated("Use CloudCompletionFastNetworkImpl instead", ReplaceWith("CloudCompletionFastNetworkImpl"))
@ApiStatus.Internal
interface CloudCompletionFastNetworkAPI<Req, Res> {
  suspend fun sendFastCompletionTask(project: Project, tag: String?, data: Req) : Flow<Res?>

  companion object {
    // Kotlin callers get a compile error here, and a call that still runs throws
    // NotImplementedError.
    @Deprecated("will be rollbacked after AIA april release", level = DeprecationLevel.ERROR)
    fun <Req, Res> getInstance(): CloudCompletionFastNetworkAPI<Req, Res> {
      TODO("left for compatibility due to fast releases")
    }
  }
}
