package com.intellij.packageChecker.java

import com.intellij.openapi.externalSystem.ExternalSystemModulePropertyManager
import com.intellij.openapi.externalSystem.model.ProjectSystemId
import com.intellij.openapi.extensions.ProjectExtensionPointName
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project

/** The build-system dependency models of a project, and the build systems they read. */
object ProjectDependenciesModels {
  val EP_NAME: ProjectExtensionPointName<BuildSystemDependenciesModelBase> =
    ProjectExtensionPointName("com.intellij.packageChecker.dependenciesModel")

  /**
   * These are compared by id string with each module's stored external system id, so the exact
   * spelling matters.
   */
  val MAVEN_SYSTEM_ID: ProjectSystemId = ProjectSystemId("Maven")
  val GRADLE_SYSTEM_ID: ProjectSystemId = ProjectSystemId("GRADLE")

  /** True when any module of the project was imported from [systemId]. */
  fun isProjectOfSystem(project: Project, systemId: ProjectSystemId): Boolean =
    ModuleManager.getInstance(project).modules.any { ExternalSystemModulePropertyManager.getInstance(it).getExternalSystemId() == systemId.id }
}
