package com.intellij.llmInstaller

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Enables the AI plug-in of a project on request; the state tells the UI while that runs.
 */
@Service(Service.Level.PROJECT)
class AiAutoEnableManager {
  enum class AutoEnableState { Idle, InProgress, Done }

  private val state = MutableStateFlow(AutoEnableState.Idle)

  val autoEnableState: StateFlow<AutoEnableState> get() = state

  fun enable(): Boolean {
    // Done is set in finally, even when enabling returns false or throws, so InProgress never
    // lingers.
    state.value = AutoEnableState.InProgress
    try {
      return enableLLMPlugin()
    }
    finally {
      state.value = AutoEnableState.Done
    }
  }

  companion object {
    fun getInstance(project: Project): AiAutoEnableManager = project.service()
  }
}
