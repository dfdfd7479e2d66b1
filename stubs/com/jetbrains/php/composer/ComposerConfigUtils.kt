// Stand-in for the PHP plug-in's Composer helpers: the installed packages are those composer.lock beside composer.json lists.
package com.jetbrains.php.composer

import com.fasterxml.jackson.databind.ObjectMapper
import com.intellij.openapi.vfs.VirtualFile

class InstalledPackageData(val name: String, val version: String)

object ComposerConfigUtils {
  @JvmStatic fun getInstalledPackagesFromConfig(config: VirtualFile?): List<InstalledPackageData> {
    val lock = config?.parent?.findChild("composer.lock") ?: return emptyList()
    val root = runCatching { ObjectMapper().readTree(lock.contentsToByteArray()) }.getOrNull() ?: return emptyList()
    return listOf("packages", "packages-dev").flatMap { key ->
      root.path(key).mapNotNull { p -> p.path("name").asText(null)?.let { InstalledPackageData(it, p.path("version").asText("")) } }
    }
  }
}
