// Stand-in for the IDE's external-system dependency graph of a project.
package com.intellij.openapi.externalSystem.model.project.dependencies

interface DependencyNode {
  val dependencies: List<DependencyNode>?
}

class ArtifactDependencyNode(val group: String, val module: String, val version: String,
                             override val dependencies: List<DependencyNode>? = null) : DependencyNode

class DependencyScopeNode(override val dependencies: List<DependencyNode>) : DependencyNode

class ComponentDependencies(val componentName: String, val compileDependenciesGraph: DependencyScopeNode)

class ProjectDependencies(val componentsDependencies: List<ComponentDependencies>)
