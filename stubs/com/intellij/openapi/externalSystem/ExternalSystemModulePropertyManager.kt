// Stand-in for the IDE's external-system link of a module: the build system whose file lies in the module's root.
package com.intellij.openapi.externalSystem

import com.intellij.openapi.module.Module

class ExternalSystemModulePropertyManager private constructor(private val module: Module) {
  fun getExternalSystemId(): String? {
    val root = module.contentRoot ?: return null
    return when {
      root.findChild("pom.xml") != null -> "Maven"
      root.findChild("build.gradle") != null || root.findChild("build.gradle.kts") != null -> "GRADLE"
      else -> null
    }
  }

  companion object {
    @JvmStatic fun getInstance(module: Module): ExternalSystemModulePropertyManager = ExternalSystemModulePropertyManager(module)
  }
}
