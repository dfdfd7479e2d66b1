// Stand-in for the IDE's path helpers.
package com.intellij.util.io

import java.nio.file.Path

/** Creates the folder with its parents; an existing one is kept. */
fun Path.createDirectories(): Path = java.nio.file.Files.createDirectories(this)

/** Creates the folders above the path. */
fun Path.createParentDirectories(): Path = also { parent?.let { java.nio.file.Files.createDirectories(it) } }

/** Deletes the file or the folder with all it holds; a missing one is no error. */
fun Path.delete() {
  toFile().deleteRecursively()
}
