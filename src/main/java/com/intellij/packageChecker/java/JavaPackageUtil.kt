/*
 * Converts build-model dependencies, module libraries and external-system dependency graphs into
 * Maven-typed Package values. A library is tried first by its name, which must have the form
 * type:group:artifact:version, and then by its repository library descriptor. rootDependencies
 * inverts a dependency graph so that each reachable package maps to the root packages that pull it
 * in. Conversion failures yield null and are logged rather than thrown.
 */
package com.intellij.packageChecker.java

import com.intellij.buildsystem.model.DeclaredDependency
import com.intellij.buildsystem.model.unified.UnifiedDependency
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.externalSystem.model.project.dependencies.ArtifactDependencyNode
import com.intellij.openapi.externalSystem.model.project.dependencies.DependencyNode
import com.intellij.openapi.externalSystem.model.project.dependencies.ProjectDependencies
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.roots.impl.libraries.LibraryEx
import com.intellij.openapi.roots.libraries.Library
import com.intellij.packageChecker.api.PackageDeclaration
import com.intellij.packageChecker.model.LibraryDependency
import com.intellij.packageChecker.model.Package
import com.intellij.packageChecker.model.PackageType
import org.jetbrains.idea.maven.utils.library.RepositoryLibraryProperties
import java.util.LinkedList

private const val loggerCategory = "org.jetbrains.security.dependencies.calculator"

/**
 * The first segment of a library name must match one of these keys exactly. All three map to
 * maven, and any other prefix gives no package from the name.
 */
private val packageTypes = mapOf(
    "Maven" to PackageType.maven,
    "Gradle" to PackageType.maven,
    "Amper" to PackageType.maven
)

/**
 * The result is null when artifactId or version is missing. groupId is passed through even if
 * absent.
 */
fun UnifiedDependency.toPackage(project: Project): Package? {
    val artifactId = coordinates.artifactId ?: return null
    val version = coordinates.version ?: return null
    return Package.create(project, PackageType.maven, coordinates.groupId, artifactId, version)
}

fun DeclaredDependency.toModelPackageDeclaration(project: Project): PackageDeclaration? {
    val pkg = unifiedDependency.toPackage(project) ?: return null
    return PackageDeclaration(pkg, psiElement)
}

internal fun javaLibraryDependencies(module: Module): List<LibraryDependency> {
    // A disposed module yields an empty list instead of reading its order entries.
    if (module.isDisposed) return emptyList()
    val list = mutableListOf<LibraryDependency>()
    ModuleRootManager.getInstance(module).orderEntries().forEachLibrary { lib ->
        list.add(JavaLibraryDependency(lib))
    }

    return list
}

/**
 * The name is tried first and the descriptor only when the name gives null. The debug message
 * fires only when both fail. Any Throwable is logged as a warning and becomes null.
 */
fun createPackage(library: Library, project: Project): Package? {
    val logger = Logger.getInstance(loggerCategory)
    try {
        return getPackageFromLibraryName(library, project)
            ?: getPackageFromLibraryDescriptor(library, project)
            .also {
                if (logger.isDebugEnabled && it == null) {
                    logger.debug("cannot create package from library with presentableName: " + library.presentableName)
                }
            }
    } catch (ignored: Throwable) {
        logger.warn(ignored)
    }

    return null
}

private fun getPackageFromLibraryName(library: Library, project: Project): Package? {
    // When the library has no name, the presentable name is parsed instead.
    val name = library.name ?: library.presentableName
    val splitLibName = name.split(":")
    // For example, "Gradle: org.foo:bar:1.0" splits into "Gradle", " org.foo", "bar", "1.0", and
    // the parts are trimmed below. A name with more or fewer colons gives null.
    if (splitLibName.size != 4) {
        return null
    }
    val type = splitLibName[0]
    val namespace = splitLibName[1]
    val artifactName = splitLibName[2]
    val version = splitLibName[3]
    // The type segment is not trimmed, so it must match a key exactly.
    val packageType = packageTypes[type] ?: return null

    return Package.create(project, packageType, namespace.trim(), artifactName.trim(), version.trim())
}

private fun getPackageFromLibraryDescriptor(library: Library, project: Project): Package? {
    (library.takeIf { it is LibraryEx && !it.isDisposed } as? LibraryEx)
        ?.properties?.takeIf { it is RepositoryLibraryProperties }
        ?.let { it as RepositoryLibraryProperties }
        ?.repositoryLibraryDescriptor?.let {
            // Group, artifact and version must all be present; otherwise the result is null.
            if (it.groupId != null && it.artifactId != null && it.version != null) {
                return Package.create(project, PackageType.maven, it.groupId, it.artifactId, it.version)
            }
        }
    return null
}

fun <T> rootDependencies(
    rootNodes: List<T>,
    pkgMapper: (T) -> Package?,
    getChildren: (T) -> List<T>
): Map<Package, List<Package>> {
    // Wraps the caller's children function so the graph iterator can walk nodes starting from the
    // given list.
    class GraphIterator(dependencies: List<T>, private val childrenOf: (T) -> List<T>) : AbstractObjectGraphIterator<T>(dependencies) {
        override fun getChildren(t: T) = childrenOf(t).toMutableList()
    }
    val logger = Logger.getInstance(loggerCategory)
    val result = hashMapOf<Package, MutableList<Package>>()
    rootNodes.forEach { rootNode ->
        val root = pkgMapper(rootNode) ?: run {
            logger.debug("Fail to parse package from ${rootNode}")
            return@forEach
        }
        // The walk starts from the root's children, not the root itself, and is collected fully
        // before mapping.
        GraphIterator(getChildren(rootNode), getChildren).asSequence().toList().forEach { childNode ->
            val child = pkgMapper(childNode) ?: run {
                logger.debug("Fail to parse package from ${childNode}")
                return@forEach
            }
            // For example, if roots A and B both reach C, then C maps to [A, B].
            result.getOrPut(child) { LinkedList() }.add(root)
        }
    }
    return result
}

/**
 * The roots are the compile-graph dependencies of every component, and a null child list counts as
 * empty.
 */
fun rootDependencies(project: Project, projectDependencies: ProjectDependencies): Map<com.intellij.packageChecker.model.Package, List<com.intellij.packageChecker.model.Package>> {
    return rootDependencies(
        projectDependencies.componentsDependencies.flatMap { it.compileDependenciesGraph.dependencies },
        { createMavenPackage(it, project) },
        { it.dependencies ?: emptyList() }
    )
}


fun createMavenPackage(node: DependencyNode, project: Project): com.intellij.packageChecker.model.Package? {
    // Nodes that are not artifact nodes, and any exception from Package.create, give null.
    return kotlin.runCatching {
        (node as? ArtifactDependencyNode)?.let {
            com.intellij.packageChecker.model.Package.create(
                project,
                PackageType.maven,
                it.group,
                it.module,
                it.version
            )
        }
    }.getOrNull()
}
