// Stand-in for the IDE's search scopes: the project's sources, with or without its libraries.
package com.intellij.psi.search

import com.intellij.openapi.project.Project

class GlobalSearchScope private constructor(val project: Project, val includesLibraries: Boolean) {
  companion object {
    @JvmStatic fun allScope(project: Project): GlobalSearchScope = GlobalSearchScope(project, true)
    @JvmStatic fun projectScope(project: Project): GlobalSearchScope = GlobalSearchScope(project, false)
  }
}
