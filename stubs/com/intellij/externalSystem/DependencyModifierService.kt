// Stand-in for the IDE's service that reads and edits build-script dependencies through each build system's plug-in; no such plug-in is here, so a module declares none.
package com.intellij.externalSystem

import com.intellij.buildsystem.model.DeclaredDependency
import com.intellij.buildsystem.model.unified.UnifiedDependency
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project

class DependencyModifierService private constructor() {
  fun declaredDependencies(module: Module): List<DeclaredDependency> = emptyList()
  fun updateDependency(module: Module, oldDescriptor: UnifiedDependency, newDescriptor: UnifiedDependency) {}

  companion object {
    private val instance = DependencyModifierService()
    @JvmStatic fun getInstance(project: Project): DependencyModifierService = instance
  }
}
