/*
 * Builds a one-level dependency graph for a module from its Poetry lock file. obtainGraph loads
 * the lock file as TOML PSI inside a read action. Each array table with a parsable name and
 * version becomes a placeholder Dependency, paired with the key names of the table that follows
 * it. A second pass links each placeholder to the placeholders those names match
 * case-insensitively, so linked children keep empty dependency sets.
 */
package com.intellij.packageChecker.python.transitiveDependencies

import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.module.Module
import com.intellij.packageChecker.model.Dependency
import com.intellij.packageChecker.model.Package
import com.intellij.packageChecker.model.PackageType
import com.intellij.packageChecker.python.utils.getPoetryLockFile
import com.intellij.packageChecker.python.utils.parseTomlNameAndVersionOfPackage
import com.intellij.psi.util.PsiTreeUtil
import com.jetbrains.python.extensions.toPsi
import org.toml.lang.psi.TomlArrayTable
import org.toml.lang.psi.TomlFile
import org.toml.lang.psi.TomlKeyValue
import org.toml.lang.psi.TomlTable

internal object PoetryTransitiveDependencies : PythonTransitiveDependencies() {

    /**
     * Collects every key found anywhere under the given table and strips surrounding double
     * quotes, so a key written "typing-extensions" yields typing-extensions and a bare key stays
     * as it is.
     */
    private fun parseTransitiveDependenciesOfPackage(packageDependencies: TomlTable?): Set<String> {
        return PsiTreeUtil.findChildrenOfType(
            packageDependencies,
            TomlKeyValue::class.java
        ).mapNotNull {
            it.key.text?.removeSurrounding("\"")
        }.toSet()
    }

    override fun obtainGraph(module: Module): Set<Dependency> {
        val poetryLockFile = ReadAction.compute<TomlFile?, RuntimeException> {
            getPoetryLockFile(module)?.toPsi(module.project) as? TomlFile
        } ?: return emptySet()
        val dependenciesWithTransitiveNames = ReadAction.compute<Map<String, Pair<Dependency, Set<String>>>, RuntimeException> {
            poetryLockFile
            .let { PsiTreeUtil.findChildrenOfType(it, TomlArrayTable::class.java) }
            .mapNotNull { packageTable ->
                // the dependencies table follows the package's array table
                val packageDependencies = PsiTreeUtil.skipWhitespacesForward(packageTable) as? TomlTable
                // Tables without a parsable name and version are skipped, so no package can link
                // to them.
                val (packageName, version) = parseTomlNameAndVersionOfPackage(packageTable) ?: return@mapNotNull null
                val dependencies = parseTransitiveDependenciesOfPackage(packageDependencies)
                // Keying by lowercase name makes later lookups case-insensitive; if two tables
                // lowercase to the same name, toMap keeps the later one.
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
        // Names with no matching package table are dropped, e.g. a dependency on Foo is kept only
        // if some table's name lowercases to foo.
        return dependenciesWithTransitiveNames.values.map { (dependency, transitiveNames) ->
            Dependency(dependency.pkg, transitiveNames.mapNotNull {
                dependenciesWithTransitiveNames[it.lowercase()]?.first
            }.toSet())
        }.toSet()
    }

}
