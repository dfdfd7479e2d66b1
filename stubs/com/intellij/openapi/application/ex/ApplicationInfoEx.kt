// Stand-in for the IDE's extended application info and application: the major release date; a restart is printed.
package com.intellij.openapi.application.ex

import java.util.Calendar

class ApplicationInfoEx private constructor() {
  val majorReleaseBuildDate: Calendar = Calendar.getInstance().apply { set(2025, Calendar.APRIL, 1) }

  companion object {
    private val instance = ApplicationInfoEx()
    @JvmStatic fun getInstanceEx(): ApplicationInfoEx = instance
  }
}

class ApplicationEx {
  fun restart(exitConfirmed: Boolean) = println("[restart] the IDE restarts")
}
