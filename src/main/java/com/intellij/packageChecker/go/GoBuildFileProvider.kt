/*
 * Supplies Go module dependency data to the package checker by looking up the registered Go module
 * that covers a file. importedPackages converts that module's dependencies to packages. getRoots
 * reports each dependency parsed from the file as a root with no children.
 * updatePackageDeclaration writes a new version for one existing dependency through the Go
 * tooling. The module-level import query and declared dependencies always return empty lists.
 */
package com.intellij.packageChecker.go

import com.goide.util.GoUtil
import com.goide.vgo.VgoUtil
import com.goide.vgo.mod.psi.VgoFile
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.module.Module
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.packageChecker.api.BuildFileProvider
import com.intellij.packageChecker.api.PackageDeclaration
import com.intellij.psi.PsiFile
import com.goide.vgo.project.VgoModulesRegistry

class GoBuildFileProvider(private val project: Project) : BuildFileProvider {
    override val id = "go"

    private val logger: Logger = Logger.getInstance(GoBuildFileProvider::class.java)

    /**
     * Empty when the file belongs to no module or no registered Go module covers it; the
     * cancellation check per element lets long dependency lists be interrupted, and dependencies
     * that do not convert are dropped.
     */
    override fun importedPackages(file: PsiFile): List<com.intellij.packageChecker.model.Package> {
        val module = GoUtil.module(file) ?: return emptyList()
        val vgoModule = VgoModulesRegistry.getInstance(project).findVgoModule(module, file.virtualFile) ?: return emptyList()
        return vgoModule.dependencies.mapNotNull {
            ProgressManager.checkCanceled()
            it.toPackage(project)
        }
    }

    override fun importedPackages(module: Module): List<com.intellij.packageChecker.model.Package> = emptyList()

    override fun declaredDependencies(file: PsiFile): List<PackageDeclaration> {
        return emptyList()
    }

    override fun supports(file: PsiFile): Boolean = file.isEnabled()

    override fun supports(module: Module): Boolean = module.isEnabled()

    /**
     * The pkgs argument is not consulted; every dependency parsed from the file that converts to a
     * package becomes a key mapped to an empty list.
     */
    override fun getRoots(file: PsiFile, pkgs: List<com.intellij.packageChecker.model.Package>): Map<com.intellij.packageChecker.model.Package, List<com.intellij.packageChecker.model.Package>> {
        return file.getDependencies().mapNotNull {
            it.toPackage()
        }.associateWith { emptyList() }
    }

    override fun updatePackageDeclaration(file: PsiFile, pkg: com.intellij.packageChecker.model.Package, version: String) {
        val module = file.getModule() ?: return
        val safeVersion = version.fixSafeVersion()
        val vgoModule = VgoModulesRegistry.getInstance(project).findVgoModule(module, file.virtualFile) ?: return
        val dependency = vgoModule.dependencies.singleOrNull { it.toPackage(project) == pkg } ?: return

        VgoUtil.addDependencyToGoMod(dependency.importPath + "@" + safeVersion, module.project, vgoModule)
    }

    /**
     * Both failure cases log a warning with the file name and return null, which makes the caller
     * return without changes.
     */
    private fun PsiFile.getModule(): Module? {
        if (this !is VgoFile) {
            logger.warn("Not a Go module file: $name")
            return null
        }

        return GoUtil.module(this)
            ?: run {
                logger.warn("Not a Go module by file: $name")
                null
            }
    }

    /**
     * A version already starting with v, such as v1.2.3, is kept; 1.2.3 becomes v1.2.3.
     */
    private fun String.fixSafeVersion(): String = if (startsWith("v")) this else "v$this"
}
