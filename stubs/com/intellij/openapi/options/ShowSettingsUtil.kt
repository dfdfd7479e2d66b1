// Stand-in for the IDE's settings dialog: the page is found among the registered configurables and shown by the start
// (printed without a display).
package com.intellij.openapi.options

import com.intellij.openapi.project.Project

open class ShowSettingsUtil {
  fun <T : Configurable> showSettingsDialog(project: Project?, configurableClass: Class<T>, additionalConfiguration: ((T) -> Unit)? = null) {
    val configurable = host.SettingsPages.byClass(project, configurableClass) ?: return
    additionalConfiguration?.invoke(configurable)
    host.SettingsPages.show(configurable)
  }

  fun showSettingsDialog(project: Project?, nameToSelect: String) {
    host.SettingsPages.byId(project, nameToSelect)?.let { host.SettingsPages.show(it) }
  }

  /**
   * Always true here; the IDE answers whether the dialog was closed with OK.
   */
  fun editConfigurable(project: Project?, configurable: Configurable): Boolean {
    host.SettingsPages.show(configurable)
    return true
  }

  /** Shows the page; [advancedInitialization] runs once it is filled. */
  fun editConfigurable(project: Project?, configurable: Configurable, advancedInitialization: Runnable): Boolean {
    host.SettingsPages.show(configurable, advancedInitialization)
    return true
  }

  companion object {
    private val instance = ShowSettingsUtil()
    @JvmStatic fun getInstance(): ShowSettingsUtil = instance
  }
}
