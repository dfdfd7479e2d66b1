// Stand-in for the IDE's file helpers of java.nio paths.
package com.intellij.openapi.util.io

import java.nio.file.Path

object NioFiles {
  /**
   * Failures pass silently here, while the IDE's version throws IOException.
   */
  @JvmStatic fun deleteRecursively(path: Path) {
    path.toFile().deleteRecursively()
  }
}
