// Stand-in for the IDE's Registry: keys and defaults from plugin.xml; a system property of the same name overrides.
package com.intellij.openapi.util.registry

import host.Host
import java.util.concurrent.ConcurrentHashMap

class RegistryValue(val key: String) {
  private var value: String? = null

  fun asString(): String = value ?: System.getProperty(key) ?: Host.also { it.load() }.registryDefaults[key]
    ?: throw java.util.MissingResourceException("Registry key $key is not registered", "Registry", key)

  /** For a key with options "a|b*|c", the option marked with '*'. */
  val selectedOption: String? get() = runCatching { asString() }.getOrNull()?.split('|')?.firstOrNull { it.endsWith("*") }?.removeSuffix("*")

  fun asBoolean(): Boolean = asString().toBoolean()
  fun asInteger(): Int = asString().trim().toInt()
  fun asDouble(): Double = asString().trim().toDouble()

  /** For a key with options "a|b*|c", its options; none for a plain key. */
  fun asOptions(): List<String> = runCatching { asString() }.getOrNull()?.takeIf { '|' in it }?.split('|')?.map { it.removeSuffix("*") } ?: emptyList()
  /**
   * A value set here lasts only for this run and tells no listeners, unlike the IDE's registry,
   * which keeps it.
   */
  fun setValue(value: String) { this.value = value }
  fun setValue(value: Boolean) = setValue(value.toString())
  fun setValue(value: Int) = setValue(value.toString())
  fun resetToDefault() { value = null }
  /** Set in this session or, as a -D property, before the application started. */
  val isChangedFromDefault: Boolean get() = value != null || System.getProperty(key) != null
  /** Set in this session by [setValue]. */
  val isChangedSinceAppStart: Boolean get() = value != null
}

class Registry {
  companion object {
    private val values = ConcurrentHashMap<String, RegistryValue>()

    @JvmStatic
    fun get(key: String): RegistryValue = values.getOrPut(key) { RegistryValue(key) }

    @JvmStatic
    fun `is`(key: String): Boolean = get(key).asBoolean()

    @JvmStatic
    fun `is`(key: String, defaultValue: Boolean): Boolean = runCatching { get(key).asBoolean() }.getOrDefault(defaultValue)

    @JvmStatic
    fun intValue(key: String): Int = get(key).asInteger()

    @JvmStatic
    fun intValue(key: String, defaultValue: Int): Int = runCatching { get(key).asInteger() }.getOrDefault(defaultValue)

    @JvmStatic
    fun stringValue(key: String): String = get(key).asString()

    @JvmStatic
    fun doubleValue(key: String): Double = get(key).asDouble()
  }
}
