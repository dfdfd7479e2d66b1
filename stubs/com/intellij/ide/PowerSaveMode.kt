// Stand-in for the IDE's power save mode switch: the host runs with it off.
package com.intellij.ide

object PowerSaveMode {
  @JvmStatic fun isEnabled(): Boolean = false
}
