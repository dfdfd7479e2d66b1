// Stand-in for the IDE's open settings dialog, from which a page can select another page.
package com.intellij.openapi.options.ex

import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.options.Configurable

class Settings(private val configurables: List<Configurable>) {
  fun <T : Configurable> find(type: Class<T>): T? = configurables.firstNotNullOfOrNull { if (type.isInstance(it)) type.cast(it) else null }

  fun select(configurable: Configurable) {
    host.SettingsPages.show(configurable)
  }

  companion object {
    @JvmField val KEY: DataKey<Settings> = DataKey.create("SettingsEditor")
  }
}
