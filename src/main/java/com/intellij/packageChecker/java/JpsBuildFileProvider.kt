/*
 * Reports the libraries of plain IDE-managed modules, whose build file is the module's .iml file,
 * as packages and finds where each one is declared in that file. A module's libraries come from
 * its order entries and are turned into packages through createPackage. Declarations are found by
 * reparsing the .iml text as XML and walking it, matching library entries against those packages.
 * Modules tied to Gradle, or claimed by a provider with id "maven", are left to those providers.
 * Root maps are flat: every package maps to an empty list.
 */
package com.intellij.packageChecker.java

import com.intellij.ide.highlighter.ModuleFileType
import com.intellij.lang.xml.XMLLanguage
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.externalSystem.ExternalSystemModulePropertyManager
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.roots.libraries.Library
import com.intellij.openapi.util.TextRange
import com.intellij.packageChecker.api.BuildFileProvider
import com.intellij.packageChecker.api.PackageDeclaration
import com.intellij.packageChecker.model.Package
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiFileFactory
import com.intellij.psi.PsiManager

private val logger = Logger.getInstance(JpsBuildFileProvider::class.java)

class JpsBuildFileProvider(project: Project) : BuildFileProviderBase(project) {

    override val id: String = "jps"

    // Returns the module containing the file and logs a warning when there is none, so a null
    // result leaves a trace.
    override fun getModule(file: PsiFile): Module? {
        val module = findModuleForFile(file)
        if (module == null) {
            logger.warn("Not a Jps module by file: ${file.name}")
        }
        return module
    }

    // Validity is checked before the read action and again inside it, because the file can become
    // invalid between the two checks; either failure yields null rather than a lookup on a dead
    // file.
    override fun moduleScript(module: Module): PsiFile? {
        val moduleFile = module.moduleFile
            ?: return null
        if (project.isDisposed || !moduleFile.isValid) {
            return null
        }
        return ReadAction.compute<PsiFile?, RuntimeException> {
            if (!moduleFile.isValid) {
                return@compute null
            }
            PsiManager.getInstance(module.project).findFile(moduleFile)
        }
    }

    // Declarations are matched only against this module's collected libraries, so a library entry
    // with no matching package is dropped.
    override fun declaredPackages(file: PsiFile?, module: Module): List<PackageDeclaration> {
        if (file == null) {
            return emptyList()
        }

        val jpsPackages = collectPackages(module)
        val jpsPackageDeclarations = getJpsPackageDeclaration(file, jpsPackages)

        if (logger.isDebugEnabled) {
            logger.debug("found ${jpsPackages.size} jpsPackages and ${jpsPackageDeclarations.size} jpsPackageDeclarations")
        }
        return jpsPackageDeclarations
    }

    // Parses a fresh XML copy of the .iml text, so the returned elements and their zero-based
    // ranges belong to that copy, not to imlFile. With no packages, nothing is parsed.
    private fun getJpsPackageDeclaration(imlFile: PsiFile, packages: List<Package>): List<PackageDeclaration> {
        if (packages.isEmpty()) return emptyList()

        val elements: MutableList<PsiElement> = ReadAction.compute<MutableList<PsiElement>, RuntimeException> {
            val file: PsiFile =
                PsiFileFactory.getInstance(project).createFileFromText("file.iml", XMLLanguage.INSTANCE, imlFile.text)
            file.children.toMutableList()
        }

        val libraries = mutableListOf<PackageDeclaration>()

        // The list works as a stack: children go back in at the front, giving a depth-first,
        // pre-order walk that ends when the list is empty.
        while (true) {
            val element = if (elements.isEmpty()) {
                return libraries
            } else {
                elements.removeFirst()
            }

            // textMatches compares the element's whole text, so only an element whose entire text
            // is exactly type="module-library" or type="library" counts.
            val isJar = element.textMatches("type=\"module-library\"")
            val isLibrary = element.textMatches("type=\"library\"")

            if (isLibrary || isJar) {
                val nameElement = ReadAction.compute<PsiElement?, RuntimeException> {
                    if (!element.isValid) return@compute null
                    // The name is taken from the first sibling, under the same parent, whose text
                    // contains "name"; if none exists, the element is skipped.
                    element.parent!!.children.firstOrNull { it.text.contains("name") }
                } ?: continue
                val jpsDependencyNameElement = nameElement

                val pair = ReadAction.compute<Pair<String, String?>?, RuntimeException> {
                    parseDependencyName(jpsDependencyNameElement.text, isJar)
                } ?: continue
                val (artifactId, version) = pair

                // Matches in three passes, in order of priority. First, the artifact id must
                // contain "namespace:name" and the version must be equal, unless no version was
                // parsed. Next, it falls back to the name alone. Last, it falls back to the
                // namespace alone. For example, the artifact "bar" with version "1.2" fails the
                // first pass against org.foo:bar 1.2, then matches in the second pass because it
                // contains "bar".
                val pkg = packages.firstOrNull {
                    val isVersionMatch = version == null || it.version.value == version
                    artifactId.contains("${it.namespace}:${it.name}") && isVersionMatch
                } ?: packages.firstOrNull { artifactId.contains(it.name) }
                ?: packages.firstOrNull { it.namespace?.let { ns -> artifactId.contains(ns) } == true }

                if (pkg == null) {
                    logger.debug("cannot find corresponding package by provided artifactId and version: ", artifactId, version)
                    continue
                }

                libraries.add(PackageDeclaration(pkg, jpsDependencyNameElement, TextRange(0, jpsDependencyNameElement.textLength)))
            } else {
                val children = ReadAction.compute<List<PsiElement>?, RuntimeException> {
                    if (!element.isValid) return@compute null
                    element.children.toList()
                }!!
                elements.addAll(0, children)
            }
        }
    }

    // Text "\"Maven: org.foo:bar:1.2\"" yields ("bar", "1.2"): the text after the first colon past
    // "Maven:" and before the next gives the id, and the text after the last colon gives the
    // version, with quotes stripped. A module library named "lib:1.0" yields ("lib", "1.0"). One
    // with no colon repeats its name as the version, because substringAfter returns the whole
    // string when the delimiter is missing. A project library gets a null version, so any version
    // matches it.
    private fun parseDependencyName(str: String?, isJar: Boolean): Pair<String, String?>? {
        if (str == null) return null
        val text = str.substringAfter("name=")

        return if (text.contains("Maven:")) {
            val artifactId = text.substringAfter("Maven:").substringAfter(":").substringBefore(":")
            val version = text.substringAfterLast(":")
            Pair(artifactId.replace("\"", ""), version.replace("\"", ""))
        } else {
            val dependencyName = text.substringAfter("\"").substringBefore("\"")
            val artifactId = if (isJar) dependencyName.substringBefore(":") else dependencyName
            val version = if (isJar) dependencyName.substringAfter(":") else null
            Pair(artifactId, version)
        }
    }

    override fun importedPackages(file: PsiFile): List<Package> {
        val module = findModuleForFile(file) ?: return emptyList()

        return collectPackages(module)
    }

    override fun supports(file: PsiFile): Boolean {
        return file.fileType == ModuleFileType.INSTANCE
    }

    // The id lookup can throw, for example on a module that is being unloaded, so a failure is
    // logged with the module's state and counted as unsupported.
    override fun supports(module: Module): Boolean {
        if (module.isDisposed || module.moduleFile == null) {
            return false
        }

        val externalSystemId = try {
            ExternalSystemModulePropertyManager.getInstance(module).getExternalSystemId()
        } catch (e: Exception) {
            Logger.getInstance(javaClass).error(
                "Can't get externalSystemId for module: $module," +
                    " module.isLoaded: ${module.isLoaded}, module.project: ${module.project}, module.file: ${module.moduleFile}", e
            )
            return false
        }
        // Gradle modules are not handled by this provider
        if (ProjectDependenciesModels.GRADLE_SYSTEM_ID.id == externalSystemId) return false

        // Skip modules that the maven provider already supports
        val hasMavenFacet: Boolean =
            BuildFileProvider.EP_NAME.getExtensions(project).any { it.id == "maven" && it.supports(module) }
        if (hasMavenFacet) return false

        return true
    }

    override fun getRoots(file: PsiFile, pkgs: List<Package>): Map<Package, List<Package>> {
        val module  = ModuleUtil.findModuleForFile(file)?: return emptyMap()
        return getRoots(module)
    }

    // No dependency tree is built; each library of the module becomes a root with no children.
    override fun getRoots(module: Module): Map<Package, List<Package>> {
        return collectPackages(module).associateWith { emptyList() }
    }

    private fun findModuleForFile(file: PsiFile): Module? {
        return ModuleUtil.findModuleForFile(file)
    }

    // A disposed module yields an empty list. Returning true from the callback keeps the
    // enumeration going over every library, and libraries for which createPackage gives null are
    // skipped.
    private fun collectPackages(module: Module): List<Package> {
        return buildList {
            if (!module.isDisposed) {
                val enumerator = ModuleRootManager.getInstance(module).orderEntries()
                enumerator.forEachLibrary { library: Library ->
                    val pkg = createPackage(library, project)
                    if (pkg != null) {
                        add(pkg)
                    }

                    true
                }
            }
        }
    }

}
