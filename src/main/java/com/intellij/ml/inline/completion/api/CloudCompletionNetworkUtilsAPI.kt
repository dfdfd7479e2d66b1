/*
 * Declares, for internal use, suspending calls that check whether a cloud task is supported and
 * list the available completion profiles.
 */
package com.intellij.ml.inline.completion.api

import org.jetbrains.annotations.ApiStatus

@Deprecated("Use CloudCompletionNetworkUtilsImpl instead", ReplaceWith("CloudCompletionNetworkUtilsImpl"))
@ApiStatus.Internal
interface CloudCompletionNetworkUtilsAPI {
  suspend fun isSupported(task: TaskIdEx): Boolean

  suspend fun getAvailableCompletionProfiles(): List<LlmIdEx>
}
