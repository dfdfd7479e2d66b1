// Stand-in for the IDE's application properties: kept in memory for the run.
package com.intellij.ide.util

import java.util.concurrent.ConcurrentHashMap

class PropertiesComponent private constructor() {
  private val values = ConcurrentHashMap<String, String>()

  fun getValue(name: String): String? = values[name]
  fun setValue(name: String, value: String?) { if (value == null) values.remove(name) else values[name] = value }
  fun setValue(name: String, value: Boolean) = setValue(name, value.toString())
  fun getBoolean(name: String): Boolean = getBoolean(name, false)
  fun getBoolean(name: String, defaultValue: Boolean): Boolean = values[name]?.toBoolean() ?: defaultValue
  fun getLong(name: String, defaultValue: Long): Long = values[name]?.toLongOrNull() ?: defaultValue
  fun unsetValue(name: String) { values.remove(name) }

  companion object {
    private val instance = PropertiesComponent()
    @JvmStatic fun getInstance(): PropertiesComponent = instance
  }
}

/** Runs [task] the first time [id] is asked for in this installation; the key "RunOnceActivity.ID" records it. */
suspend fun runOnceForApp(id: String, task: suspend () -> Unit) {
  val key = "RunOnceActivity.$id"
  val properties = PropertiesComponent.getInstance()
  if (properties.getBoolean(key, false)) return
  properties.setValue(key, true)
  task()
}
