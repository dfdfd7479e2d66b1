// Stand-in for the thin client's process information: this process is a controlling thin client only with -Dide.frontend.controller=true.
package com.intellij.platform.frontend.split

object FrontendProcessInfo {
  @JvmStatic fun isController(): Boolean = System.getProperty("ide.frontend.controller").toBoolean()
}
