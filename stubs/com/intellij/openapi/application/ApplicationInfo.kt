// Stand-in for the IDE's ApplicationInfo: the running IDE's version and build, from -Didea.version / -Didea.build.
package com.intellij.openapi.application

class BuildNumber(private val text: String) {
  val isSnapshot: Boolean get() = text.endsWith("SNAPSHOT")
  fun asString(): String = text
  override fun toString(): String = text
}

class ApplicationInfo private constructor() {
  /**
   * Version comes from -Didea.version, else a fixed value; the IDE reads it from its product data.
   */
  private val version: String get() = System.getProperty("idea.version") ?: "2025.2"
  val majorVersion: String get() = version.substringBefore('.')
  val minorVersion: String get() = version.substringAfter('.', "0")
  val build: BuildNumber get() = BuildNumber(System.getProperty("idea.build") ?: "252.1")

  companion object {
    private val instance = ApplicationInfo()
    @JvmStatic fun getInstance(): ApplicationInfo = instance
  }
}
