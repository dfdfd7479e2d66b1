package com.intellij.packageChecker.api

import com.intellij.openapi.extensions.ProjectExtensionPointName
import com.intellij.openapi.module.Module
import com.intellij.openapi.util.TextRange
import com.intellij.packageChecker.model.Package
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

/**
 * Reads the packages of one kind of build file (go.mod, composer.json, a module file, ...) and rewrites their versions.
 */
interface BuildFileProvider {
  val id: String

  fun supports(file: PsiFile): Boolean

  fun supports(module: Module): Boolean

  /** Packages written in [file], each with the element that declares it. */
  fun declaredDependencies(file: PsiFile): List<PackageDeclaration>

  /** Packages that the project really uses through [file], declared or pulled in. */
  fun importedPackages(file: PsiFile): List<Package>

  fun importedPackages(module: Module): List<Package>

  fun updatePackageDeclaration(file: PsiFile, pkg: Package, version: String)

  /** For each package, the declared packages that pull it in. */
  fun getRoots(file: PsiFile, pkgs: List<Package>): Map<Package, List<Package>>

  /**
   * By default no roots for a whole module; providers that can tell them override this.
   */
  fun getRoots(module: Module): Map<Package, List<Package>> = emptyMap()

  companion object {
    val EP_NAME: ProjectExtensionPointName<BuildFileProvider> = ProjectExtensionPointName("com.intellij.packageChecker.buildFileProvider")
  }
}

/**
 * A package as a build file declares it: [range] is within [psiElement]; a null range means the whole element.
 */
class PackageDeclaration(val pkg: Package, @get:JvmName("psiElementOrNull") val psiElement: PsiElement?, val range: TextRange? = null) {
  /**
   * Null once the stored element is no longer valid. The property keeps the element whatever its
   * state; it is named psiElementOrNull on the JVM so the two getters don't clash.
   */
  fun getPsiElement(): PsiElement? = psiElement?.takeIf { it.isValid }
}
