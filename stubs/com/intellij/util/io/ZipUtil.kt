// Stand-in for the IDE's zip helper: unpacks an archive into a folder.
package com.intellij.util.io

import java.io.FilenameFilter
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.zip.ZipInputStream

object ZipUtil {
  /** Unpacks [zip] into [outputDir], keeping the entries that [filter] accepts (all when null). */
  @JvmStatic
  fun extract(zip: Path, outputDir: Path, filter: FilenameFilter?, overwrite: Boolean) {
    ZipInputStream(Files.newInputStream(zip)).use { input ->
      generateSequence { input.nextEntry }.forEach { entry ->
        val target = outputDir.resolve(entry.name).normalize()
        if (!target.startsWith(outputDir.normalize())) throw IOException("Entry outside the folder: ${entry.name}")
        if (filter != null && !filter.accept(target.parent.toFile(), target.fileName.toString())) return@forEach
        if (entry.isDirectory) Files.createDirectories(target)
        else if (overwrite || !Files.exists(target)) {
          Files.createDirectories(target.parent)
          Files.copy(input, target, StandardCopyOption.REPLACE_EXISTING)
        }
      }
    }
  }
}
