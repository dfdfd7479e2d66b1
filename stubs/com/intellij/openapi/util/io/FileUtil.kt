// Stand-in for the IDE's file helpers.
package com.intellij.openapi.util.io

import java.io.File

object FileUtil {
  @JvmStatic fun createTempFile(prefix: String, suffix: String): File = File.createTempFile(prefix, suffix)
}
