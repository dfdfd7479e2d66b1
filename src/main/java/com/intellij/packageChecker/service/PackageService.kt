/*
 * Reads and edits a build file's packages by handing the work to each build-file provider that
 * accepts the file. Every method asks for the current matching extensions and then merges their
 * answers. Lists are joined in provider order, root maps are combined, and updates go to all of
 * them; with no matching provider the results are empty and nothing is updated.
 */
package com.intellij.packageChecker.service

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.packageChecker.api.BuildFileProvider
import com.intellij.packageChecker.api.PackageDeclaration
import com.intellij.packageChecker.model.Package
import com.intellij.psi.PsiFile

/**
 * The packages of a build file, read through the build-file providers that support it.
 */
@Service(Service.Level.PROJECT)
class PackageService(private val project: Project) {
  fun providers(file: PsiFile): List<BuildFileProvider> = BuildFileProvider.EP_NAME.getExtensions(project).filter { it.supports(file) }

  fun supports(file: PsiFile): Boolean = providers(file).isNotEmpty()

  fun declaredDependencies(file: PsiFile): List<PackageDeclaration> = providers(file).flatMap { it.declaredDependencies(file) }

  fun importedDependencies(file: PsiFile): List<Package> = providers(file).flatMap { it.importedPackages(file) }

  /**
   * When two providers give roots for the same package, the later provider's list replaces the
   * earlier one.
   */
  fun getRoots(file: PsiFile, pkgs: List<Package>): Map<Package, List<Package>> =
    providers(file).fold(mapOf()) { roots, provider -> roots + provider.getRoots(file, pkgs) }

  fun updatePackageDeclaration(file: PsiFile, pkg: Package, version: String) =
    providers(file).forEach { it.updatePackageDeclaration(file, pkg, version) }

  companion object {
    fun getInstance(project: Project): PackageService = project.service()
  }
}
