// Stand-in for the IDE's file helpers.
package com.intellij.openapi.util.io

import java.io.File

object FileUtil {
  /** The path of [file] relative to [base], in the system's separators; null when there is none. */
  @JvmStatic fun getRelativePath(base: File, file: File): String? =
    runCatching { base.toPath().toAbsolutePath().normalize().relativize(file.toPath().toAbsolutePath().normalize()).toString() }.getOrNull()
  @JvmStatic fun toSystemIndependentName(path: String): String = path.replace('\\', '/')
  @JvmStatic fun join(vararg parts: String): String = parts.joinToString(File.separator)
  @JvmStatic fun createTempFile(prefix: String, suffix: String): File = File.createTempFile(prefix, suffix)
}
