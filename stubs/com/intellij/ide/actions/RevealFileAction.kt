// Stand-in for the IDE's "reveal in file manager" action: without a desktop the file's folder is printed.
package com.intellij.ide.actions

import java.awt.Desktop
import java.nio.file.Path

object RevealFileAction {
  @JvmStatic fun isSupported(): Boolean = !java.awt.GraphicsEnvironment.isHeadless() && Desktop.isDesktopSupported()

  /**
   * Fixed here, unlike the IDE's per-system name.
   */
  @JvmStatic fun getFileManagerName(): String = "File Manager"

  @JvmStatic fun openFile(file: Path) {
    println("[reveal] ${file.toAbsolutePath()}")
    if (isSupported()) runCatching { Desktop.getDesktop().open(file.parent.toFile()) }
  }
}
