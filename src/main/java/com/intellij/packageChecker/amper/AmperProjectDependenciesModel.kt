/*
 * Builds the package checker's dependency model for Amper projects. Each fragment of each Amper
 * module becomes one module entry, tied to its platform module and to the Amper file that
 * describes the module. Construction subscribes to Amper sync completion, so a finished sync calls
 * refresh; it then runs the base init and registers the model with the plugin's project
 * disposable. getAllModules reads the workspace Amper model, and findDependencies keeps each
 * fragment's Maven dependencies that can be traced to a declaration in the build file or a file it
 * links to. findPackageDeclaration resolves those declarations to PSI inside read actions.
 */
package com.intellij.packageChecker.amper

import com.intellij.amper.findAmperModuleFile
import com.intellij.amper.findFragmentForPlatformModule
import com.intellij.amper.findPlatformModuleForFragment
import com.intellij.amper.isAmperFile
import com.intellij.amper.isAmperModule
import com.intellij.amper.isAmperModuleFile
import com.intellij.amper.isAmperProjectFile
import com.intellij.amper.project.AmperProjectManager
import com.intellij.amper.project.entities.AmperModel
import com.intellij.amper.project.entities.getAmperModel
import com.intellij.amper.project.sync.AmperSyncListener
import com.intellij.amper.project.sync.AmperSyncResult
import com.intellij.amper.project.sync.AmperSyncTaskDescriptor
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.guessProjectDir
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.ModificationTracker
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.packageChecker.api.PackageDeclaration
import com.intellij.packageChecker.java.BuildSystemDependenciesModelBase
import com.intellij.packageChecker.java.ProjectDependenciesModels
import com.intellij.packageChecker.model.Dependency
import com.intellij.packageChecker.model.impl.MutableModuleModel
import com.intellij.packageChecker.service.PackageCheckerDisposable
import com.intellij.packageChecker.toolwindow.DependencyContext
import com.intellij.platform.backend.workspace.virtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

/**
 * Dependencies model that addresses all Amper modules of the project at once.
 */
class AmperProjectDependenciesModel(private val project: Project) : BuildSystemDependenciesModelBase() {

    /**
     * Order here is listener subscription first, then base initialization, then registration for
     * disposal with the plugin-wide disposable of the project.
     */
    init {
        refreshOnAmperSync()

        init()

        // The suppression covers handing out this from the constructor before the object is fully
        // constructed.
        @Suppress("LeakingThis")
        Disposer.register(PackageCheckerDisposable.getInstance(project), this)
    }

    private fun refreshOnAmperSync() {
        project.messageBus.connect().subscribe(AmperSyncListener.TOPIC, object : AmperSyncListener {
            override fun syncFinished(task: AmperSyncTaskDescriptor, result: AmperSyncResult) {
                // Every finished sync refreshes the whole model, whatever the sync result was.
                refresh(project)
            }
        })
    }

    /**
     * True for projects the Amper project manager recognises, or for Gradle projects whose guessed
     * root directory holds an Amper module or project file; a null root directory counts as
     * unsupported.
     */
    override fun supports(project: Project): Boolean {
        return AmperProjectManager.getInstance(project).isAmperProject || isGradleBasedAmperProject(project.guessProjectDir())
    }

    private fun isGradleBasedAmperProject(file: VirtualFile?): Boolean {
        if (file == null) return false
        return ProjectDependenciesModels.isProjectOfSystem(project, ProjectDependenciesModels.GRADLE_SYSTEM_ID) && file.isAmperProject()
    }

    /**
     * For a directory only its immediate children are tested, not nested subdirectories; a plain
     * file is tested itself.
     */
    private fun VirtualFile.isAmperProject(): Boolean = if (isDirectory) children.any { it.isAmperFile() } else isAmperFile()
    private fun VirtualFile.isAmperFile(): Boolean = isAmperModuleFile() || isAmperProjectFile()

    override fun supports(psiFile: PsiFile): Boolean = psiFile.isAmperFile()

    override fun supports(module: Module): Boolean = module.isAmperModule()

    /**
     * All Amper files share one project-level tracker, so the stamp returned does not depend on
     * which file is passed.
     */
    override fun getModificationTracker(psiFile: PsiFile): ModificationTracker {
        return AmperFilesModificationTracker.getInstance(psiFile.project)
    }

    /**
     * Returns an empty list when the project has no Amper model. For example, module shared with
     * fragments common and jvm yields entries shared.common and shared.jvm, provided both
     * fragments map to platform modules and the module has a source file. Entries that fail either
     * lookup are skipped with a warning. The build-file lookup repeats per fragment, so a module
     * without a file logs one warning per fragment.
     */
    override fun getAllModules(): Iterable<MutableModuleModel> {
        val result = mutableListOf<MutableModuleModel>()
        val amperModel = project.getAmperModel() ?: return emptyList()
        for (amperModule in amperModel.modules) {
            // create an entry for each fragment contained in that Amper module
            for (fragment in amperModule.fragments) {

                // The context `Module` is the platform module contained in the fragment
                val platformModule = project.findPlatformModuleForFragment(fragment)
                if (platformModule == null) {
                    LOG.warn("Couldn't find platform module for Amper module ${amperModule.name} and fragment ${fragment.name}")
                    continue
                }

                // the `buildFile` is the Amper file describing the Amper module
                // (so, all fragments of the same module just point to the same buildFile)
                val buildFile = amperModule.findBuildFile()
                if (buildFile == null) {
                    LOG.warn("Couldn't find build file for Amper module ${amperModule.name}")
                    continue
                }

                // we will make a model entry from a fragmentName/Module pair,
                // e.g. `common.test` -> FooModuleTest
                val newModel = MutableModuleModel(
                    name = "${amperModule.name}.${fragment.name}",
                    context = platformModule,
                    buildFile = buildFile,
                    packages = findDependencies(platformModule, buildFile),
                    project = project,
                )
                result.add(newModel)
            }
        }
        return result
    }

    /**
     * Null when the module has no source URL or the URL resolves to no virtual file.
     */
    private fun AmperModel.Module.findBuildFile(): VirtualFile? = sourceFileUrl?.virtualFile

    /**
     * Looks only at declarations in this file, whereas the module overload also follows links to
     * other files.
     */
    override fun declaredDependencies(psiFile: PsiFile): List<PackageDeclaration> {
        return getOrFindDeclaredDependenciesInFileOnly(psiFile)
    }

    override fun declaredDependencies(module: Module): List<PackageDeclaration> {
        val amperModuleFile = module.findAmperModuleFile() ?: return emptyList()

        // follow links from the Amper module file to collect the declarations of the whole Amper module
        return findDeclaredDependenciesFollowingLinks(project, amperModuleFile)
    }

    /**
     * The fragment is looked up again from the platform module; if none is found, the result is
     * empty. Only Maven dependencies are considered. Those that createPackage cannot convert, or
     * whose declaration cannot be found, are dropped. Each kept dependency records the file that
     * actually holds the declaration, which may be a linked file rather than buildFile. It also
     * carries a lookup that re-resolves the PSI element on demand, and an empty set of child
     * dependencies.
     */
    private fun findDependencies(platformModule: Module, buildFile: VirtualFile): Set<Dependency> {
        val dependencies = mutableSetOf<Dependency>()
        val fragment = platformModule.findFragmentForPlatformModule() ?: return emptySet()
        for (dependency in fragment.externalDependencies.filterIsInstance<AmperModel.Fragment.Notation.MavenDependency>()) {
            val pkg = createPackage(project, dependency) ?: continue
            val (_, file) = findPackageDeclaration(project, buildFile, pkg) ?: continue
            val dependencyContext = DependencyContext(project, platformModule, file, findPsiElement = { f, module, packageToFind ->
                findPackageDeclaration(module.project, f, packageToFind)?.first
            })
            dependencies.add(Dependency(pkg, emptySet(), dependencyContext))
        }
        return dependencies
    }

    /**
     * Find the [PsiElement] declaring [packageToFind] in [buildFile] or in any file [buildFile] links to
     */
    private fun findPackageDeclaration(
        project: Project,
        buildFile: VirtualFile,
        packageToFind: com.intellij.packageChecker.model.Package,
    ): Pair<PsiElement, VirtualFile>? {
        // When several reachable files declare a matching package, the first declaration returned
        // wins.
        val declaration = findDeclaredDependenciesFollowingLinks(project, buildFile).firstOrNull {
            it.pkg.matches(packageToFind)
        } ?: return null
        // PSI access runs under read actions; null results if the declaration has no element, the
        // element has no containing file, or that file has no virtual file.
        val psiElement = runReadAction { declaration.getPsiElement() } ?: return null
        val containingFile = runReadAction { psiElement.containingFile } ?: return null
        return Pair(psiElement, containingFile.virtualFile ?: return null)
    }


    companion object {
        private val LOG = logger<AmperProjectDependenciesModel>()
    }

}
