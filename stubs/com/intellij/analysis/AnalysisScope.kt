// Stand-in for the IDE's analysis scopes: the files under a module's content root or under given directories.
package com.intellij.analysis

import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.vfs.VirtualFile

class AnalysisScope private constructor(val project: Project, private val roots: List<VirtualFile>, val displayName: String) {
  constructor(module: Module) : this(module.project, ModuleRootManager.getInstance(module).contentRoots.toList(), "Module '${module.name}'")
  constructor(project: Project, files: Collection<VirtualFile>) : this(project, files.toList(), "${files.size} directories")

  /** The files of the scope, hidden folders left out. */
  val files: List<VirtualFile>
    get() {
      fun walk(file: VirtualFile): List<VirtualFile> =
        if (file.name.startsWith(".")) emptyList() else if (file.isDirectory) file.children.flatMap { walk(it) } else listOf(file)
      return roots.flatMap { walk(it) }
    }
}
