// Stand-in for the IDE's basic facts about the operating system.
package com.intellij.openapi.util

object SystemInfoRt {
  @JvmField val isMac: Boolean = SystemInfo.isMac
  @JvmField val isWindows: Boolean = System.getProperty("os.name").startsWith("Windows")
}
