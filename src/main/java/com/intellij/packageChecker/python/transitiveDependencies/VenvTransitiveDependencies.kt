/*
 * Builds a one-level dependency graph from the packages installed in the module's Python SDK.
 * obtainGraph returns an empty set when the module has no SDK or the package manager returns no
 * package list. Otherwise mapPyPackagesToDependencies links each package to the installed packages
 * named by its requirements.
 */
package com.intellij.packageChecker.python.transitiveDependencies

import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.packageChecker.model.Dependency
import com.intellij.packageChecker.model.Package
import com.intellij.packageChecker.model.PackageType
import com.intellij.packageChecker.python.utils.SdkUtils
import com.jetbrains.python.packaging.PyPackage
import com.jetbrains.python.packaging.PyPackageManager
import org.jetbrains.annotations.TestOnly

internal object VenvTransitiveDependencies : PythonTransitiveDependencies() {

    override fun obtainGraph(module: Module): Set<Dependency> {
        val sdk = SdkUtils.getSdk(module) ?: return emptySet()
        val packages = PyPackageManager.getInstance(sdk).packages ?: return emptySet()
        return mapPyPackagesToDependencies(module.project, packages)
    }


    private fun mapPyPackagesToDependencies(project: Project, pyPacakgeList: List<PyPackage>): Set<Dependency> {
        // Keyed by lowercase name, so a requirement on Requests finds requests; for duplicate
        // names, associate keeps the last package.
        val installedPackages = pyPacakgeList.associate {
            it.name.lowercase() to
                    (Dependency(
                        Package.create(project, PackageType.pypi, group = null, name = it.name, version = it.version),
                        emptySet()
                    ) to it.requirements)
        }
        // Requirements naming packages that are not installed are dropped, and linked children are
        // placeholders with empty dependency sets.
        return installedPackages.values.map { (dependency, requirements) ->
            Dependency(dependency.pkg, requirements.mapNotNull {
                installedPackages[it.name.lowercase()]?.first
            }.toSet())
        }.toSet()
    }

    @TestOnly
    fun getGraphForTests(project: Project, pyPacakgeList: List<PyPackage>): Set<Dependency> {
        return mapPyPackagesToDependencies(project, pyPacakgeList)
    }
}
