// Stand-in for the IDE's project utilities: a module's root manager and the project's modules.
package com.intellij.openapi.project

import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.roots.ModuleRootManager

object ProjectUtil {
  @JvmStatic fun getRootManager(module: Module): ModuleRootManager = ModuleRootManager.getInstance(module)
  @JvmStatic fun getModules(project: Project): Array<Module> = ModuleManager.getInstance(project).modules
}
