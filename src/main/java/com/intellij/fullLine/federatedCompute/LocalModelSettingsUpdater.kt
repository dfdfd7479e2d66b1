/*
 * When federated compute is enabled, switches every registered full-line language to the Silent
 * filter model state and logs each change.
 */
package com.intellij.fullLine.federatedCompute

import com.intellij.ml.inline.completion.impl.relevance.FilterModelState
import com.intellij.openapi.diagnostic.logger
import org.jetbrains.completion.full.line.language.supporters.FullLineLanguageSupporter
import org.jetbrains.completion.full.line.language.supporters.FullLineLanguageSupporterEP

private class LocalModelSettingsUpdater : FederatedComputeActivationListener {
  companion object {
    private val logger = logger<FederatedComputeSettingsListener>()
  }

  override fun onEnable() {
    FullLineLanguageSupporterEP.EP_NAME.extensionList.forEach { extension ->
      val settings = (extension.instance as FullLineLanguageSupporter).languageSettings
      settings.filterModelState = FilterModelState.Silent
      logger.info("Local completion filter model settings have changed for ${extension.language}: filterModelState = ${settings.filterModelState}")
    }
  }
}
