// Stand-in for the IDE's advanced settings: a setting is the system property of its id; one that is not set is unknown.
package com.intellij.openapi.options.advanced

import com.intellij.util.messages.Topic

object AdvancedSettings {
  /**
   * An unset property throws here, where the IDE gives the registered default.
   */
  @JvmStatic
  fun getBoolean(id: String): Boolean = requireNotNull(System.getProperty(id)) { "Unknown advanced setting $id" }.toBoolean()
}

interface AdvancedSettingsChangeListener {
  fun advancedSettingChanged(id: String, oldValue: Any, newValue: Any) {}

  companion object {
    @JvmField val TOPIC: Topic<AdvancedSettingsChangeListener> = Topic("Advanced settings", AdvancedSettingsChangeListener::class.java)
  }
}
