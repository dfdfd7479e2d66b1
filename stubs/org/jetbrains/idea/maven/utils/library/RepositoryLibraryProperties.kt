// Stand-in for the Maven plug-in's properties of a library downloaded from a repository.
package org.jetbrains.idea.maven.utils.library

import com.intellij.openapi.roots.libraries.LibraryProperties

class RepositoryLibraryDescription(val groupId: String?, val artifactId: String?, val version: String?)

class RepositoryLibraryProperties(val repositoryLibraryDescriptor: RepositoryLibraryDescription?) : LibraryProperties<RepositoryLibraryProperties>()
