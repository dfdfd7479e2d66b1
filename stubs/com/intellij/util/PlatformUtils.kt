// Stand-in for the IDE's product checks: this stand-in host is none of the products.
package com.intellij.util

object PlatformUtils {
  @JvmStatic fun isRubyMine(): Boolean = false
  @JvmStatic fun isPyCharm(): Boolean = false
  @JvmStatic fun isIntelliJ(): Boolean = false
  @JvmStatic fun isJetBrainsClient(): Boolean = false
  @JvmStatic fun isPhpStorm(): Boolean = false
}
