/*
 * Turns what a module's build system declares, and what its libraries contain, into Maven
 * packages, and rewrites the version of one declared dependency. Subclasses map a file to its
 * module. The public entry points that take a file resolve the module first and return nothing or
 * do nothing when there is none. Both reading and updating go through the project's
 * DependencyModifierService. Declarations without a version go through versionFallback and are
 * dropped when it gives null.
 */
package com.intellij.packageChecker.java

import com.intellij.buildsystem.model.unified.UnifiedDependency
import com.intellij.externalSystem.DependencyModifierService
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.module.Module
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.packageChecker.api.BuildFileProvider
import com.intellij.packageChecker.api.PackageDeclaration
import com.intellij.packageChecker.model.Package
import com.intellij.packageChecker.model.PackageType
import com.intellij.psi.PsiFile

private val logger = Logger.getInstance(BuildFileProviderBase::class.java)

abstract class BuildFileProviderBase(protected val project: Project) : BuildFileProvider {
    abstract fun getModule(file: PsiFile): Module?
    override fun declaredDependencies(file: PsiFile): List<PackageDeclaration> {
        val module = getModule(file) ?: return emptyList()
        return declaredPackages(file, module)
    }

    protected open fun declaredPackages(file: PsiFile?, module: Module): List<PackageDeclaration> {
        val modifier = DependencyModifierService.getInstance(project)
        // An IllegalStateException from the service counts as "no dependencies": it is logged at
        // debug level only and the result is empty.
        val declaredDependencies = try {
            modifier.declaredDependencies(module)
        } catch (ise: IllegalStateException) {
            logger.debug(ise)
            return emptyList()
        }
        return declaredDependencies.mapNotNull { dependency ->
            ProgressManager.checkCanceled()
            // A dependency with no artifactId cannot become a package and is skipped.
            val artifactId = dependency.coordinates.artifactId ?: return@mapNotNull null
            val version = dependency.coordinates.version ?: run {
                logger.debug("Declared dependency without version\n${dependency.unifiedDependency.displayName}\n Using model fallback")
                // Only a dependency missing its version reaches the fallback. A null fallback
                // drops the declaration instead of creating a package without a version.
                versionFallback(file, module, dependency.unifiedDependency) ?: run {
                    logger.debug("Fallback failed")
                    return@mapNotNull null
                }
            }
            PackageDeclaration(
                Package.create(project, PackageType.maven, dependency.coordinates.groupId, artifactId, version),
                dependency.psiElement
            )
        }
    }

    // With this default, every version-less declaration is dropped unless a subclass overrides it.
    protected open fun versionFallback(file: PsiFile?,module: Module, unifiedDependency: UnifiedDependency): String? {
        return null
    }

    abstract fun moduleScript(module: Module): PsiFile?
    protected open fun updatePackageDeclaration(
        module: Module,
        pkg: Package,
        version: String
    ) {
        val modifier = DependencyModifierService.getInstance(project)
        // Only the first match is updated. A declaration with no artifactId or version never
        // matches, because toModelPackageDeclaration gives null for it.
        val dependency = modifier.declaredDependencies(module).firstOrNull {
            it.toModelPackageDeclaration(project)?.pkg?.matches(pkg) == true
        }
        val unifiedDependency = dependency?.unifiedDependency
        // When nothing matches, an error is logged and the build file is left untouched.
        if (dependency == null || unifiedDependency == null) {
            logger.error("There are no ${pkg.coordinates} in ${module.name} module")
            return
        }
        // Only the version is replaced. The rest of the coordinates and the dependency are copied,
        // so the service can find the old entry and swap in the new one.
        val updateDependency = unifiedDependency.copy(
            coordinates = unifiedDependency.coordinates.copy(version = version)
        )
        modifier.updateDependency(module, unifiedDependency, updateDependency)
    }

    override fun updatePackageDeclaration(file: PsiFile, pkg: Package, version: String) {
        val module = getModule(file) ?: return
        updatePackageDeclaration(module, pkg, version)
    }

    override fun importedPackages(module: Module): List<Package> {
        // A package is collected for each library whose name or descriptor gives one
        return buildList<Package> {
            ModuleRootManager.getInstance(module).orderEntries().forEachLibrary { lib ->
                ProgressManager.checkCanceled()
                createPackage(lib, project)?.let { add(it) }
                // Returning true keeps the iteration going, so every library of the module is
                // visited.
                true
            }
        }
    }
}
