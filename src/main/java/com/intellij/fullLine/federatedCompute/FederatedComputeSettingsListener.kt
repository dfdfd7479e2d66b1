/*
 * Reacts to app start and to changes in the advanced settings, asking the settings service to
 * re-check them, and turns A/B experiments off once collection is active.
 */
package com.intellij.fullLine.federatedCompute

import com.intellij.ide.AppLifecycleListener
import com.intellij.ml.inline.completion.experiment.extendable.ABDisabler
import com.intellij.openapi.options.advanced.AdvancedSettingsChangeListener

internal class FederatedComputeSettingsListener : AppLifecycleListener, AdvancedSettingsChangeListener, ABDisabler {
  /**
   * A/B experiments are disabled exactly while collection is activated.
   */
  override fun isABDisabled(): Boolean = FederatedComputeSettingsService.getInstance().isCollectionActivated()

  override fun advancedSettingChanged(id: String, oldValue: Any, newValue: Any) {
    // Other settings, and non-Boolean values, are ignored.
    if (id in FederatedComputeSettingsService.settingsToListen && newValue is Boolean) {
      FederatedComputeSettingsService.getInstance().onSettingsChange()
    }
  }

  override fun appStarted() {
    FederatedComputeSettingsService.getInstance().onSettingsChange()
  }
}
