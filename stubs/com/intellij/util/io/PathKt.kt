// Stand-in for the IDE's path helpers.
package com.intellij.util.io

import java.nio.file.Path

/** Deletes the file or the folder with all it holds; a missing one is no error. */
fun Path.delete() {
  toFile().deleteRecursively()
}
