// Stand-in for the IDE's run mode: a plain local IDE, never a remote-development host.
package com.intellij.idea

object AppMode {
  @JvmStatic fun isRemoteDevHost(): Boolean = false
}
