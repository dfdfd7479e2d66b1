/*
 * Answers cloud completion's questions about local mode, staging, assistant permission and sign-in
 * by delegating each call to shared services. The object holds no state, so each answer reflects
 * the value at call time.
 */
package com.intellij.ml.llm.completion.impl

import com.intellij.ml.inline.completion.api.CloudCompletionAuthAPI
import com.intellij.ml.llm.core.providers.LlmLocalModeManager
import com.intellij.ml.llm.grazie.auth.GrazieAuthFacade
import com.intellij.ml.llm.grazie.auth.GrazieAuthState
import com.intellij.ml.llm.grazie.grazieIsStaging
import com.intellij.openapi.project.Project
import com.intellij.ui.layout.ComponentPredicate
import com.intellij.ui.layout.predicate
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.annotations.ApiStatus

/**
 * @suppress
 *
 * Legacy adapter that exposes the AIA auth state to cloud completion.
 * */
@Deprecated("Use API from AIA directly")
@ApiStatus.ScheduledForRemoval
object CloudCompletionAuthImpl : CloudCompletionAuthAPI {
  override fun isLocalMode(): Boolean =
    LlmLocalModeManager.isLocalMode()

  override fun isStaging(): Boolean =
    grazieIsStaging

  /**
   * Fully qualified so it calls the top-level function; the bare name here would resolve to this
   * override and recurse.
   */
  override fun isAssistantAllowed(project: Project?): Boolean =
    com.intellij.ml.llm.core.isAssistantAllowed(project)

  /**
   * Takes one snapshot of the auth state, and any state other than Authenticated gives false.
   */
  override fun isAuthenticated(): Boolean =
    GrazieAuthFacade.getInstance().authState.value is GrazieAuthState.Authenticated

  /**
   * Unlike isAuthenticated, this predicate observes state changes in the given scope, so UI bound
   * to it can update when sign-in status changes.
   */
  override fun isAuthenticatedPredicate(scope: CoroutineScope): ComponentPredicate =
    GrazieAuthFacade.getInstance().authState.predicate(scope) { it is GrazieAuthState.Authenticated }
}
