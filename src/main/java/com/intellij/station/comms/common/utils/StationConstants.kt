package com.intellij.station.comms.common.utils

import com.intellij.openapi.util.SystemInfo

object StationConstants {
  /**
   * The folder of the IDE's station socket: `-Dstation.ide.base.dir`, else the system's temporary folder.
   */
  val ideBaseDirectory: String
    get() = System.getProperty("station.ide.base.dir") ?: System.getProperty("java.io.tmpdir")

  fun isMac(): Boolean = SystemInfo.isMac
}
