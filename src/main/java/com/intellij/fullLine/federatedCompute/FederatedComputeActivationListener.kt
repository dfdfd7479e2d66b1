/*
 * Extension point for code that must run once federated-compute collection becomes active.
 */
package com.intellij.fullLine.federatedCompute

import com.intellij.openapi.extensions.ExtensionPointName

interface FederatedComputeActivationListener {
  fun onEnable()

  companion object {
    private val EP_NAME = ExtensionPointName.create<FederatedComputeActivationListener>(
      "com.intellij.fullLine.federatedCompute.activationListener")

    // Reads the registered extensions each time it is called.
    fun all(): List<FederatedComputeActivationListener> = EP_NAME.extensionList
  }
}
