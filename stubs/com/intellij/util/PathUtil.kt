// Stand-in for the platform's path helpers.
package com.intellij.util

object PathUtil {
  @JvmStatic fun toSystemIndependentName(path: String): String = path.replace('\\', '/')
}
