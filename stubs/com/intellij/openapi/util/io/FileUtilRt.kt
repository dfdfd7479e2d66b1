// Stand-in for the IDE's runtime file name helpers.
package com.intellij.openapi.util.io

object FileUtilRt {
  /** The text after the last dot of the name, or "" without one. */
  @JvmStatic fun getExtension(fileName: String): String = fileName.substringAfterLast('/').substringAfterLast('.', "")
}
