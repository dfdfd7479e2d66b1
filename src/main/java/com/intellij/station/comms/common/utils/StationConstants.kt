package com.intellij.station.comms.common.utils

import com.intellij.openapi.util.SystemInfo
import java.nio.file.Path

/**
 * The paths are getters, read afresh on each use, so a property set after startup is still seen.
 */
object StationConstants {
  /**
   * The folder of the IDE's station socket: `-Dstation.ide.base.dir`, else the system's temporary folder.
   */
  val ideBaseDirectory: String
    get() = System.getProperty("station.ide.base.dir") ?: System.getProperty("java.io.tmpdir")

  /** The file in [ideBaseDirectory] where the launcher app writes the port of its services on this machine while it runs. */
  val appPortFile: Path
    get() = Path.of(ideBaseDirectory, "jb.station.port")

  fun isMac(): Boolean = SystemInfo.isMac
}
