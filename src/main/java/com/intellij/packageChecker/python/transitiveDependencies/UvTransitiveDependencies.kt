/*
 * Builds a one-level dependency graph for a module from its uv lock file. obtainGraph reads the
 * lock file as TOML PSI in a read action. For each array table with a parsable name and version,
 * it makes a placeholder Dependency and reads the names in that table's dependencies array. A
 * second pass replaces those names with the placeholders they match case-insensitively and drops
 * names with no package entry, so linked children carry empty dependency sets.
 */
package com.intellij.packageChecker.python.transitiveDependencies

import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.module.Module
import com.intellij.packageChecker.model.Dependency
import com.intellij.packageChecker.model.Package
import com.intellij.packageChecker.model.PackageType
import com.intellij.packageChecker.python.utils.getUvLockFile
import com.intellij.packageChecker.python.utils.parseTomlNameAndVersionOfPackage
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.python.pyproject.findTomlValueByKey
import com.jetbrains.python.extensions.toPsi
import org.toml.lang.psi.TomlArray
import org.toml.lang.psi.TomlArrayTable
import org.toml.lang.psi.TomlFile
import org.toml.lang.psi.TomlKeyValue

internal object UvTransitiveDependencies: PythonTransitiveDependencies() {

    /**
     * Only elements with at least one direct key-value child are read; plain string elements yield
     * null and are dropped, and repeated names collapse into one entry in the set.
     */
    private fun parseTransitiveDependenciesOfPackage(packageDependencies: TomlArray): Set<String> {
        return packageDependencies.elements.mapNotNull {
            // Inline entries are read by their name key. For example, { name =
            // "x" } yields x, and an entry with name and marker yields x as well.
            if (PsiTreeUtil.getChildrenOfTypeAsList(it, TomlKeyValue::class.java).size >= 1) {
                it.findTomlValueByKey("name")?.text?.removeSurrounding("\"")
            } else null
        }.toSet()
    }

    override fun obtainGraph(module: Module): Set<Dependency> {
        val uvLockFile = ReadAction.compute<TomlFile?, RuntimeException> {
            getUvLockFile(module)?.toPsi(module.project) as? TomlFile
        } ?: return emptySet()
        val dependenciesWithTransitiveNames = ReadAction.compute<Map<String, Pair<Dependency, Set<String>>>, RuntimeException> { uvLockFile
            .let { PsiTreeUtil.findChildrenOfType(it, TomlArrayTable::class.java) }
            .mapNotNull { packageTable ->
                val packageDependencies = packageTable.findTomlValueByKey("dependencies") as? TomlArray
                val (packageName, version) = parseTomlNameAndVersionOfPackage(packageTable) ?: return@mapNotNull null
                // A table with no dependencies key, or whose dependencies value is not an array,
                // gets an empty name set.
                val dependencies = packageDependencies?.let { parseTransitiveDependenciesOfPackage(it) } ?: emptySet()
                // Keying by lowercase name lets the lookup below match names case-insensitively;
                // when two tables lowercase to the same name, toMap keeps the later one.
                packageName.lowercase() to (Dependency(
                    pkg = Package.create(
                        module.project,
                        PackageType.pypi,
                        group = null,
                        name = packageName,
                        version = version
                    ),
                    dependencies = emptySet()
                ) to dependencies)
            }.toMap()
        }
        return dependenciesWithTransitiveNames.values.map { (dependency, transitiveNames) ->
            Dependency(dependency.pkg, transitiveNames.mapNotNull {
                dependenciesWithTransitiveNames[it.lowercase()]?.first
            }.toSet())
        }.toSet()
    }

}
