package com.intellij.ml.inline.completion.experiment.extendable

import com.intellij.openapi.extensions.ExtensionPointName

/**
 * Lets another part of the IDE switch A/B experiments off, e.g. while it collects data of its own.
 */
interface ABDisabler {
  /**
   * True switches experiments off; one disabler saying so is enough.
   */
  fun isABDisabled(): Boolean

  companion object {
    private val EP_NAME = ExtensionPointName<ABDisabler>("com.intellij.ml.inline.completion.abDisabler")

    /**
     * True when any registered disabler switches experiments off.
     */
    fun isABDisabled(): Boolean = EP_NAME.extensionList.any { it.isABDisabled() }
  }
}
