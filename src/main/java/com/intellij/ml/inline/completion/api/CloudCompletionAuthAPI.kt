/*
 * Declares the contract for checking cloud completion access: local or staging mode, whether the
 * assistant is allowed for an optional project, and authentication state as a direct check or as a
 * ComponentPredicate tied to a coroutine scope.
 */
package com.intellij.ml.inline.completion.api

import com.intellij.openapi.project.Project
import com.intellij.ui.layout.ComponentPredicate
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.annotations.ApiStatus

@Deprecated("Use CloudCompletionAuthImpl instead", ReplaceWith("CloudCompletionAuthImpl"))
@ApiStatus.Internal
@ApiStatus.ScheduledForRemoval
interface CloudCompletionAuthAPI {

  fun isLocalMode(): Boolean

  fun isStaging() : Boolean

  fun isAssistantAllowed(project: Project?): Boolean

  fun isAuthenticated(): Boolean

  fun isAuthenticatedPredicate(scope: CoroutineScope): ComponentPredicate

  companion object {
    @Deprecated("will be rollbacked after AIA april release", level = DeprecationLevel.ERROR)
    fun getInstance(): CloudCompletionSettingsAPI {
      TODO("left for compatibility due to fast releases")
    }
  }

}
