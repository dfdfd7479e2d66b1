package com.intellij.packageChecker.model

import com.intellij.analysis.AnalysisScope
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.packageDependencies.ForwardDependenciesBuilder

/**
 * Makes the dependency builders that find where a module uses packages of one type: the module's own files
 * for libraries on its class path, the packages' source directories for installed sources.
 */
class ForwardDependenciesBuilderResolver private constructor(private val type: PackageType) {
  fun resolve(project: Project, module: Module, dependencies: List<Dependency>): List<ForwardDependenciesBuilder> {
    val sourced = dependencies.filterIsInstance<SourcedDependency>()
    // If any dependency has sources, only their directories are scanned and the module's own files
    // are not; with none, the whole module is scanned.
    val scope = if (sourced.isEmpty()) AnalysisScope(module) else AnalysisScope(project, sourced.flatMap { it.sourceDirectories })
    logger.debug("Looking for usages of ${dependencies.size} ${type.name} packages in ${module.name}")
    return listOf(ForwardDependenciesBuilder(project, scope))
  }

  companion object {
    /**
     * A new resolver on every call; it keeps only the type.
     */
    fun supportedResolver(project: Project, type: PackageType): ForwardDependenciesBuilderResolver = ForwardDependenciesBuilderResolver(type)
  }
}
