// Stand-in for the IDE's processor architecture of this machine.
package com.intellij.util.system

object CpuArch {
  private val arch = System.getProperty("os.arch").lowercase()

  @JvmStatic fun isIntel64(): Boolean = arch == "amd64" || arch == "x86_64"
  @JvmStatic fun isIntel32(): Boolean = arch == "x86" || arch == "i386"
  @JvmStatic fun isArm64(): Boolean = arch == "aarch64" || arch == "arm64"
}
