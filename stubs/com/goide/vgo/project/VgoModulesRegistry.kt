// Stand-in for the Go plug-in's registry of Go modules: the go.mod files in a module's content root, read line by line.
package com.goide.vgo.project

import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.fileEditor.FileDocumentManager

/** One `require` line of go.mod. */
class VgoDependency(val importPath: String, val version: String?)

class VgoModule(val root: VirtualFile, val goModFile: VirtualFile) {
  /** The requirements, from `require path version` lines and `require ( ... )` blocks. */
  val dependencies: List<VgoDependency>
    get() {
      var inBlock = false
      return lines().mapNotNull { line ->
        when {
          line.startsWith("require (") -> { inBlock = true; null }
          inBlock && line == ")" -> { inBlock = false; null }
          inBlock -> requirement(line)
          line.startsWith("require ") -> requirement(line.removePrefix("require "))
          else -> null
        }
      }
    }

  private fun requirement(text: String): VgoDependency? {
    val parts = text.split(Regex("\\s+")).filter { it.isNotEmpty() }
    return parts.firstOrNull()?.let { VgoDependency(it, parts.getOrNull(1)) }
  }

  private fun lines(): List<String> =
    FileDocumentManager.getInstance().getDocument(goModFile)!!.text.lines().map { it.substringBefore("//").trim() }
}

class VgoModulesRegistry private constructor(private val project: Project) {
  fun getModules(module: Module): List<VgoModule> =
    ModuleRootManager.getInstance(module).contentRoots.mapNotNull { root -> root.findChild("go.mod")?.let { VgoModule(root, it) } }

  /** The Go module whose root holds [file]. */
  fun findVgoModule(module: Module, file: VirtualFile?): VgoModule? =
    getModules(module).firstOrNull { file != null && VfsUtil.isAncestor(it.root, file, false) }

  companion object {
    @JvmStatic fun getInstance(project: Project): VgoModulesRegistry = VgoModulesRegistry(project)
  }
}
