/*
 * Builds the package checker's dependency model for Maven projects. Construction subscribes it to
 * Maven import events and runs the base initialisation, and each finished import triggers a
 * refresh. getAllModules maps every non-ignored Maven project to its IDE module and converts the
 * Maven dependency tree into nested Dependency objects, which can later locate their declaration
 * in the build file. declaredDependencies works separately: it gathers Maven coordinates from the
 * project's libraries and turns them into packages.
 */
package com.intellij.packageChecker.maven

import com.intellij.buildsystem.model.unified.UnifiedCoordinates
import com.intellij.java.library.LibraryWithMavenCoordinatesProperties
import com.intellij.java.library.MavenCoordinates
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.module.Module
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.OrderEnumerator
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.roots.impl.libraries.LibraryEx
import com.intellij.openapi.roots.libraries.Library
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.ModificationTracker
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.findPsiFile
import com.intellij.packageChecker.api.BuildFileProvider
import com.intellij.packageChecker.java.BuildSystemDependenciesModelBase
import com.intellij.packageChecker.java.ProjectDependenciesModels
import com.intellij.packageChecker.model.Dependency
import com.intellij.packageChecker.model.Package
import com.intellij.packageChecker.model.PackageType
import com.intellij.packageChecker.model.ProjectSnapshot
import com.intellij.packageChecker.model.impl.MutableModuleModel
import com.intellij.packageChecker.service.PackageCheckerDisposable
import com.intellij.packageChecker.toolwindow.DependencyContext
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import org.jetbrains.idea.maven.model.MavenArtifactNode
import org.jetbrains.idea.maven.project.MavenImportListener
import org.jetbrains.idea.maven.project.MavenProject
import org.jetbrains.idea.maven.project.MavenProjectsManager

/**
 * Represents the dependencies model for a Maven-based project.
 *
 * This class provides functionality for collecting and managing dependencies of a Maven project,
 * including project-level and module-level dependencies. It supports reading dependencies
 * from the Maven build system and listens to import events to update the dependency model accordingly.
 *
 * @constructor Initializes the model with the given IntelliJ IDEA project.
 * @param project The IntelliJ IDEA project the dependencies model is associated with.
 */
class MavenProjectDependenciesModel(private val project: Project) : BuildSystemDependenciesModelBase(), MavenImportListener {

  private val logger = Logger.getInstance(javaClass)

  /**
   * supports(project) runs during construction. When it is false the manager stays null, and
   * getAllModules then returns an empty list.
   */
  private val mavenProjectsManager: MavenProjectsManager? = if (supports(project)) {
    MavenProjectsManager.getInstance(project)
  }
  else {
    null
  }

  init {
    // Registers for import events, runs the base class init, then ties this model's disposal to
    // the package checker's project-level disposable.
    val busConnection = project.messageBus.connect()
    busConnection.subscribe(MavenImportListener.TOPIC, this)
    init()
    Disposer.register(PackageCheckerDisposable.getInstance(project), this)
  }

  /**
   * Recursive. Each node whose artifact createPackage accepts becomes a Dependency, with children
   * built from the node's own dependencies. A rejected node is dropped together with its whole
   * subtree. Only top-level nodes create a DependencyContext, and all their descendants reuse it:
   * for A -> B -> C, B and C both carry A's context.
   */
  private fun collectDependencies(
    mavenDependencies: List<MavenArtifactNode>,
    file: VirtualFile,
    module: Module,
    parentDependencyContext: DependencyContext? = null,
  ): Set<Dependency> {
    return mavenDependencies.mapNotNull {
      // Lets a large dependency tree stop early when the running operation is cancelled.
      ProgressManager.checkCanceled()
      val artifact = it.artifact
      val p = createPackage(artifact, project) ?: return@mapNotNull null
      // Child dependencies share the context of their top-level dependency
      val dependencyContext = parentDependencyContext ?: DependencyContext(project, module, file, null) { f, m, pkg ->
        findPackageDeclaration(f, m, pkg)
      }
      Dependency(
        p,
        collectDependencies(
          it.dependencies,
          file,
          module,
          dependencyContext
        ),
        dependencyContext
      )
    }.toSet()
  }

  /**
   * Gets the PSI of the build file and returns the element of the first declared dependency whose
   * package matches pkg. Returns null when there is no PSI file or no match.
   */
  private fun findPackageDeclaration(file: VirtualFile, module: Module, pkg: Package): PsiElement? {
    val project = module.project
    val psiFile = file.findPsiFile(project) ?: return null
    return declaredDependencies(psiFile).firstOrNull {
      it.pkg.matches(pkg)
    }?.psiElement
  }

  /**
   * Every finished import rebuilds the model for the whole project, however many Maven projects
   * were imported.
   */
  override fun importFinished(importedProjects: Collection<MavenProject>, newModules: List<Module>) {
    logger.info("import finished:" + importedProjects.joinToString { it.displayName })
    refresh(project)
  }

  override fun getAllModules(): Iterable<MutableModuleModel> {
    logger.info("Start collecting all modules")
    // A missing manager or a projects tree not yet built both mean there are no modules to report.
    if (mavenProjectsManager?.projectsTree == null) {
      return emptyList()
    }
    val models = mavenProjectsManager.nonIgnoredProjects.mapNotNull {
      ProgressManager.checkCanceled()
      // The validity check and the file-index lookup run inside a read action. A Maven project
      // whose pom is invalid or belongs to no IDE module is skipped.
      val module = ReadAction.compute<Module?, RuntimeException> {
        if (!it.file.isValid) {
          null
        }
        else {
          ProjectFileIndex.getInstance(project).getModuleForFile(it.file)
        }
      }
      if (module == null) {
        return@mapNotNull null
      }
      val id = it.mavenId.key
      val buildFile = it.file
      if (logger.isDebugEnabled) {
        logger.debug("Module: $id, platform module: ${module.name}, buildFile: $buildFile")
      }
      // The module model is named after the IDE module, not the Maven id. Its dependencies come
      // from the resolved dependency tree of that Maven project.
      return@mapNotNull MutableModuleModel(module.name, module, buildFile,
                                           collectDependencies(it.dependencyTree, it.file, module).toSet(),
                                           project)
    }
    logger.info("Finish collecting all modules, count of found modules: ${models.size}")
    return models
  }

  override fun supports(project: Project): Boolean = ProjectDependenciesModels.isProjectOfSystem(project, ProjectDependenciesModels.MAVEN_SYSTEM_ID)

  override fun supports(psiFile: PsiFile): Boolean {
    // Both supports overloads delegate to the registered Maven build file provider.
    // findExtensionOrFail throws if that extension is absent.
    return BuildFileProvider.EP_NAME.findExtensionOrFail(MavenBuildFileProvider::class.java, project).supports(psiFile)
  }

  override fun supports(module: Module): Boolean {
    return BuildFileProvider.EP_NAME.findExtensionOrFail(MavenBuildFileProvider::class.java, project).supports(module)
  }

  /**
   * Every PSI file gets the same project-level tracker service.
   */
  override fun getModificationTracker(psiFile: PsiFile): ModificationTracker = psiFile.project.service<MavenFilesModificationTracker>()

  /**
   * The snapshot argument is ignored. The result comes only from the libraries in the project's
   * order entries.
   */
  override fun declaredDependencies(project: ProjectSnapshot): List<Package> {
    return scanProjectLibraries()
  }

  private fun scanProjectLibraries(): List<Package> {
    // LinkedHashSet removes duplicates but keeps first-seen order, so a library used by two
    // modules yields one entry.
    val allCoordinates: MutableSet<UnifiedCoordinates> = LinkedHashSet<UnifiedCoordinates>()
    val enumerator = OrderEnumerator.orderEntries(project)
    enumerator.forEachLibrary { lib: Library ->
      val gav = getMavenCoordinates(lib)
      if (gav != null) {
        allCoordinates.add(UnifiedCoordinates(gav.groupId, gav.artifactId, gav.version))
      }
      // Returning true keeps the enumeration going over all libraries.
      true
    }
    return toPackages(allCoordinates)
  }

  /**
   * Only LibraryEx instances with Maven-coordinate properties give coordinates. Every other
   * library returns null and is skipped.
   */
  private fun getMavenCoordinates(library: Library): MavenCoordinates? {
    if (library is LibraryEx) {
      val libraryProperties = library.properties
      if (libraryProperties is LibraryWithMavenCoordinatesProperties) {
        return libraryProperties.mavenCoordinates
      }
    }

    return null
  }

  private fun toPackages(allCoordinates: Collection<UnifiedCoordinates>): List<Package> {
    return allCoordinates
      .mapNotNull { coordinates: UnifiedCoordinates ->
        val artifactId = coordinates.artifactId ?: return@mapNotNull null
        val version = coordinates.version ?: return@mapNotNull null
        Package.create(project, PackageType.maven, coordinates.groupId, artifactId, version)
      }
  }

}
