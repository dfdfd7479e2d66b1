package com.intellij.packageChecker.model

import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.libraries.Library
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.packageChecker.toolwindow.DependencyContext

/** A package a module uses, with the packages it pulls in and where it is declared. */
open class Dependency(val pkg: Package, val dependencies: Set<Dependency>, val context: DependencyContext? = null) {
  /**
   * Equality also compares the whole trees of pulled-in packages; the context is ignored.
   */
  override fun equals(other: Any?): Boolean = other is Dependency && other.pkg == pkg && other.dependencies == dependencies
  /**
   * Only pkg is hashed. This stays consistent, since equal dependencies always have equal
   * packages.
   */
  override fun hashCode(): Int = pkg.hashCode()
  override fun toString(): String = "Dependency($pkg, ${dependencies.map { it.pkg }})"
}

/** A dependency whose sources lie in the project, such as an installed Python or npm package. */
open class SourcedDependency(pkg: Package, dependencies: Set<Dependency>, context: DependencyContext?, val sourceDirectories: List<VirtualFile>) :
  Dependency(pkg, dependencies, context)

/** A library of a module's class path. */
interface LibraryDependency {
  val library: Library
}

/** The project as one check sees it. */
class ProjectSnapshot(val project: Project)
