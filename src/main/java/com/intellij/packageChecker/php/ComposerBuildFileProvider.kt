/*
 * Reads a Composer manifest to report PHP packages and where they are declared, and rewrites a
 * declared version in place. Installed packages come from ComposerConfigUtils, and declarations
 * come from walking the PSI of the root object's "require" and "require-dev" entries. A
 * declaration is kept only when its name matches an installed package, whose version it then
 * carries. Module queries find the module's composer file and delegate to the file queries.
 */
package com.intellij.packageChecker.php

import com.intellij.json.psi.JsonElementGenerator
import com.intellij.json.psi.JsonFile
import com.intellij.json.psi.JsonObject
import com.intellij.json.psi.JsonProperty
import com.intellij.json.psi.JsonStringLiteral
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.packageChecker.api.BuildFileProvider
import com.intellij.packageChecker.api.PackageDeclaration
import com.intellij.packageChecker.model.Package
import com.intellij.packageChecker.model.PackageType
import com.intellij.psi.PsiFile
import com.jetbrains.php.composer.ComposerConfigUtils

class ComposerBuildFileProvider(val project: Project) : BuildFileProvider {
    override val id: String = "composer.json"

    /**
     * Matches on the file name alone, so the JSON checks are left to declaredDependencies and
     * updatePackageDeclaration.
     */
    override fun supports(file: PsiFile) = file.name == "composer.json"
    override fun supports(module: Module) = ComposerUtils.findComposerVirtualFile(module) != null

    override fun importedPackages(file: PsiFile): List<Package> {
        val installedPackages = ComposerConfigUtils.getInstalledPackagesFromConfig(file.virtualFile)
        if (installedPackages.isEmpty()) {
            return emptyList()
        }

        return installedPackages.map {
            Package.create(project, PackageType.php, name = it.name, version = it.version)
        }
    }

    override fun importedPackages(module: Module): List<Package> {
        val file = ComposerUtils.findComposerPsiFile(module)
        return if (file == null) emptyList() else importedPackages(file)
    }

    override fun declaredDependencies(file: PsiFile): List<PackageDeclaration> {
        // Declarations are matched to these installed packages by exact name.
        val installedPackages = ComposerConfigUtils.getInstalledPackagesFromConfig(file.virtualFile)

        if (file !is JsonFile) {
            return emptyList()
        }

        // The root object is the file's first child; an invalidated file or a non-object root
        // yields an empty result.
        val rootObject = ReadAction.compute<JsonObject?, Throwable> {
            if (!file.isValid) {
                return@compute null
            }

            file.children.firstOrNull() as? JsonObject
        } ?: return emptyList()

        return ReadAction.compute<List<PackageDeclaration>, Throwable> {
        val dependencyProperties = rootObject.propertyList.filter { it.name == "require" || it.name == "require-dev" }

        dependencyProperties.flatMap { dependencyProperty ->
            val dependencies = dependencyProperty.value?.children?.filterIsInstance<JsonProperty>()

            if (dependencies.isNullOrEmpty()) {
                emptyList()
            }
            else {
                dependencies.mapNotNull { property ->
                    val packageName = property.name
                    // Values that are not string literals, such as nested objects or numbers, are
                    // not reported.
                    val id = property.value as? JsonStringLiteral ?: return@mapNotNull null
                    // only version strings made of a single text fragment are reported
                    if (id.textFragments.size != 1) return@mapNotNull null
                    // Packages that are declared but not installed are dropped, and the reported
                    // version is the installed one rather than the constraint text.
                    val installedPackage = installedPackages.find { it.name == packageName } ?: return@mapNotNull null

                    val propText = ReadAction.compute<String?, Throwable> {
                        if (!property.isValid) return@compute null

                        property.text
                    } ?: return@mapNotNull null
                    val index = propText.indexOf(packageName)
                    if (index == -1) return@mapNotNull null

                    // The range is relative to the string literal and spans its whole text, quotes
                    // included; for "^1.2" it is TextRange(0, 6).
                    PackageDeclaration(
                        Package.create(project, PackageType.php, name = packageName, version = installedPackage.version),
                        id,
                        TextRange(0, id.textLength)
                    )
                }
            }
        }
        }
    }

    override fun updatePackageDeclaration(file: PsiFile, pkg: Package, version: String) {
        if (file.name != "composer.json" || file !is JsonFile) {
            return
        }

        val rootObject = file.children.firstOrNull() as? JsonObject ?: return

        val dependencyProperties = rootObject.propertyList.filter { it.name == "require" || it.name == "require-dev" }

        if (dependencyProperties.isEmpty()) {
            return
        }

        // Entries are searched in the order require, then require-dev, so a package listed in both
        // has only its require entry updated.
        val dependencyProperty = dependencyProperties.flatMap { property ->
            val dependencies = property.value?.children?.filterIsInstance<JsonProperty>()

            if (dependencies.isNullOrEmpty()) {
                emptyList()
            }
            else {
                dependencies
            }
        }.find { it.name == pkg.name } ?: return

        ApplicationManager.getApplication().runWriteAction {
            val oldValue = dependencyProperty.value as? JsonStringLiteral ?: return@runWriteAction
            // The whole value is replaced with a literal of exactly this text, so passing "2.0"
            // where "^1.2" stood drops the caret unless the caller includes it.
            val dummyProperty = JsonElementGenerator(project).createStringLiteral(version)

            oldValue.replace(dummyProperty)
        }
    }

    override fun getRoots(file: PsiFile, pkgs: List<Package>): Map<Package, List<Package>> {
        // Each imported package maps to an empty list, so every one is its own root; pkgs is not
        // consulted.
        return importedPackages(file).associate { it to emptyList() }
    }
}
