// Stand-in for the IDE's settings store save: settings are kept in memory, so nothing is written.
package com.intellij.configurationStore

@Suppress("UNUSED_PARAMETER")
suspend fun saveSettings(componentManager: Any, forceSavingAllSettings: Boolean = false): Boolean = true
