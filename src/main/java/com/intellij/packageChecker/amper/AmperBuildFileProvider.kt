/*
 * Adapts Amper module files to the package checker's BuildFileProvider contract. Imported packages
 * and roots come from the resolved Amper model: each fragment's Maven external dependencies become
 * packages, and coordinates that fail to parse are dropped. Declared dependencies and version
 * updates work on the PSI of the file itself, through the cached lookup in
 * AmperPackageCheckerUtil. An update rewrites the first matching element with freshly built
 * coordinates.
 */
package com.intellij.packageChecker.amper

import com.intellij.amper.codeInsight.replaceWithDependency
import com.intellij.amper.findAmperModuleForModuleFile
import com.intellij.amper.findFragmentForPlatformModule
import com.intellij.amper.isAmperFile
import com.intellij.amper.isAmperModule
import com.intellij.amper.project.entities.AmperModel
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.packageChecker.api.BuildFileProvider
import com.intellij.packageChecker.api.PackageDeclaration
import com.intellij.packageChecker.model.Package
import com.intellij.psi.PsiFile

class AmperBuildFileProvider(private val project: Project) : BuildFileProvider {

    override val id: String
        get() = "amper"

    override fun supports(file: PsiFile): Boolean =
        file.isAmperFile

    override fun supports(module: Module): Boolean = module.isAmperModule

    override fun importedPackages(file: PsiFile): List<Package> {
        // A file that does not belong to an Amper module yields no packages.
        val module = file.findAmperModuleForModuleFile() ?: return emptyList()
        return module.fragments.flatMap { fragment ->
            findPackagesForFragment(fragment)
        }
    }

    private fun findPackagesForFragment(fragment: AmperModel.Fragment): List<Package> {
        // Only Maven notations are kept, and mapNotNull drops the nulls that createPackage returns
        // for coordinates with fewer than three colon-separated parts.
        return fragment.externalDependencies.filterIsInstance<AmperModel.Fragment.Notation.MavenDependency>().mapNotNull {
            createPackage(project, it)
        }
    }

    override fun importedPackages(module: Module): List<Package> {
        // A platform module reads only the fragment found for it, whereas the file variant
        // flattens every fragment of the module.
        val fragment = module.findFragmentForPlatformModule() ?: return emptyList()
        return findPackagesForFragment(fragment)
    }

    override fun declaredDependencies(file: PsiFile): List<PackageDeclaration> {
        return getOrFindDeclaredDependenciesInFileOnly(file)
    }

    override fun updatePackageDeclaration(file: PsiFile, pkg: Package, version: String) {
        // Only the first declaration whose package matches is replaced, so any later duplicate in
        // the same file keeps its old version.
        val dependency = getOrFindDeclaredDependenciesInFileOnly(file).firstOrNull { it.pkg.matches(pkg) }
        val oldElement = dependency?.psiElement ?: run {
            LOG.warn("Dependency $dependency not found in $file")
            return
        }
        // For namespace org.example, name lib and version 2.0 this gives "org.example:lib:2.0",
        // and no classifier is included.
        val newCoordinates = "${pkg.namespace}:${pkg.name}:$version"
        oldElement.replaceWithDependency(newCoordinates)
    }

    companion object {
        val LOG = Logger.getInstance(AmperBuildFileProvider::class.java)
    }

    /**
     * Each dependency maps to an empty list, so every package is its own root. A package declared
     * in several fragments ends up as a single map key.
     */
    override fun getRoots(file: PsiFile, pkgs: List<Package>): Map<Package, List<Package>> {
        val module = file.findAmperModuleForModuleFile() ?: return emptyMap()
        val result = mutableMapOf<Package, List<Package>>()
        module.fragments.forEach { fragment ->
            fragment.externalDependencies.filterIsInstance<AmperModel.Fragment.Notation.MavenDependency>().forEach {
                val pkg = createPackage(project, it) ?: return@forEach
                result[pkg] = emptyList()
            }
        }
        return result
    }
}
