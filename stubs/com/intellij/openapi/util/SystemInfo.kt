// Stand-in for the IDE's facts about the operating system.
package com.intellij.openapi.util

object SystemInfo {
  private val os = System.getProperty("os.name").lowercase()
  @JvmField val isMac: Boolean = os.startsWith("mac")
  @JvmField val isWindows: Boolean = os.startsWith("windows")
  @JvmField val isLinux: Boolean = os.startsWith("linux")
}
