/*
 * Links Maven-imported modules to the package checker. It builds packages from Maven artifacts,
 * finds a module's pom.xml and answers file and module support through the Maven projects manager.
 * It reads the roots of pulled-in packages from the project's dependency tree and tracks changes
 * by summing the stamps of the Maven files.
 */
package com.intellij.packageChecker.maven

import com.intellij.openapi.components.Service
import com.intellij.openapi.externalSystem.ExternalSystemModulePropertyManager
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.ModificationTracker
import com.intellij.openapi.vfs.findPsiFile
import com.intellij.packageChecker.java.BuildFileProviderBase
import com.intellij.packageChecker.java.ProjectDependenciesModels
import com.intellij.packageChecker.java.rootDependencies
import com.intellij.packageChecker.model.Package
import com.intellij.packageChecker.model.PackageType
import com.intellij.psi.PsiFile
import org.jetbrains.idea.maven.model.MavenArtifact
import org.jetbrains.idea.maven.project.MavenProjectsManager

/** A Maven artifact as a package; null without a version. */
fun createPackage(artifact: MavenArtifact, project: Project): Package? {
  // An artifact without a version gives null, not a package.
  val version = artifact.version ?: return null
  // The groupId becomes the package namespace, and a blank one is kept as null by Package.create.
  return Package.create(project, PackageType.maven, artifact.groupId, artifact.artifactId, version)
}

/** The pom.xml files of modules imported from Maven. */
class MavenBuildFileProvider(project: Project) : BuildFileProviderBase(project) {
  override val id: String = "maven"

  override fun getModule(file: PsiFile): Module? = ModuleUtil.findModuleForFile(file)

  override fun moduleScript(module: Module): PsiFile? =
    MavenProjectsManager.getInstance(project).findProject(module)?.file?.findPsiFile(project)

  /**
   * A file counts only when the Maven projects manager has a project for it, so a pom.xml outside
   * the import is not supported.
   */
  override fun supports(file: PsiFile): Boolean =
    file.virtualFile?.let { MavenProjectsManager.getInstance(project).findProject(it) } != null

  /**
   * Matches the module's external system id against the Maven id.
   */
  override fun supports(module: Module): Boolean =
    ExternalSystemModulePropertyManager.getInstance(module).getExternalSystemId() == ProjectDependenciesModels.MAVEN_SYSTEM_ID.id

  /**
   * Goes through the owning module; a file outside any module gives an empty list.
   */
  override fun importedPackages(file: PsiFile): List<Package> = getModule(file)?.let { importedPackages(it) }.orEmpty()

  override fun getRoots(file: PsiFile, pkgs: List<Package>): Map<Package, List<Package>> {
    // A file with no Maven project behind it gives no roots.
    val mavenProject = file.virtualFile?.let { MavenProjectsManager.getInstance(project).findProject(it) } ?: return emptyMap()
    // rootDependencies gets the tree, a node-to-package mapping that may yield null, and the
    // children of each node.
    return rootDependencies(mavenProject.dependencyTree, { createPackage(it.artifact, project) }, { it.dependencies })
  }
}

/** Changes whenever a Maven file of the project changes. */
@Service(Service.Level.PROJECT)
class MavenFilesModificationTracker(private val project: Project) : ModificationTracker {
  /**
   * Editing any Maven project file raises its stamp and so the sum.
   */
  override fun getModificationCount(): Long = MavenProjectsManager.getInstance(project).projects.sumOf { it.file.modificationStamp }
}
