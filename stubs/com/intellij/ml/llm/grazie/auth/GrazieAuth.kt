// Stand-in for the AI core plug-in's sign-in: the user counts as signed in.
package com.intellij.ml.llm.grazie.auth

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

sealed class GrazieAuthState {
  object Authenticated : GrazieAuthState()
  object NotAuthenticated : GrazieAuthState()
}

class GrazieAuthFacade {
  val authState: StateFlow<GrazieAuthState> = MutableStateFlow(GrazieAuthState.Authenticated)

  companion object {
    private val instance = GrazieAuthFacade()

    fun getInstance(): GrazieAuthFacade = instance
  }
}
