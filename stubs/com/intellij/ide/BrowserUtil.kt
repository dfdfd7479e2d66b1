// Stand-in for the IDE's browser launcher: the address is printed instead of opened.
package com.intellij.ide

object BrowserUtil {
  @JvmStatic fun browse(url: String) = println("[browser] $url")
}
