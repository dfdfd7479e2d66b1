/*
 * Tracks whether federated-compute collection is active. Collection counts as active only when
 * both advanced settings are true. Once set, the flag is never cleared, and every activation
 * listener is told each time the check passes.
 */
package com.intellij.fullLine.federatedCompute

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.options.advanced.AdvancedSettings
import java.util.concurrent.atomic.AtomicBoolean

@Service
internal class FederatedComputeSettingsService {
  companion object {
    private const val FED_OPTION = "federatedCompute.general"
    private const val TRIGGER_DATA_OPTION = "federatedCompute.completionTrigger"

    /**
     * Used by FederatedComputeSettingsListener to filter which setting changes trigger a re-check.
     */
    val settingsToListen = listOf(FED_OPTION, TRIGGER_DATA_OPTION)

    @JvmStatic
    fun getInstance(): FederatedComputeSettingsService {
      return service<FederatedComputeSettingsService>()
    }
  }

  private val collectionActivated = AtomicBoolean(false)

  fun isCollectionActivated() = collectionActivated.get()

  fun onSettingsChange() {
    val isCollectionActivated =
      try {
        val isFedGeneral = AdvancedSettings.getBoolean(FED_OPTION)
        val isTriggerData = AdvancedSettings.getBoolean(TRIGGER_DATA_OPTION)
        isTriggerData && isFedGeneral
      }
      catch (e: Exception) {
        false
      }
    // Turning a setting off leaves an earlier activation in place, because the flag is only ever
    // set to true here.
    if (!isCollectionActivated) return

    collectionActivated.set(true)
    // Listeners run on every call that passes the check, not only the first, so onEnable may be
    // called more than once.
    FederatedComputeActivationListener.all().forEach(FederatedComputeActivationListener::onEnable)
  }
}
