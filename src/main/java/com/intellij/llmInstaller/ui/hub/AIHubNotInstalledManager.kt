package com.intellij.llmInstaller.ui.hub

import com.intellij.llmInstaller.aILicenseState
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Whether the hub may offer free AI activation while the AI plug-in is not installed: not when the licence forbids AI.
 */
@Service(Service.Level.APP)
class AIHubNotInstalledManager {
  /**
   * False until update() runs for the first time.
   */
  private val available = MutableStateFlow(false)

  val aifActivationAvailable: StateFlow<Boolean> get() = available

  fun update() {
    // An unknown licence state (null) counts as available; only an explicit false turns activation
    // off.
    available.value = aILicenseState.value?.aiAvailable != false
  }

  companion object {
    fun getInstance(): AIHubNotInstalledManager = service()
  }
}
