package com.intellij.packageChecker.java

import com.intellij.openapi.Disposable
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.ModificationTracker
import com.intellij.psi.PsiFile
import com.intellij.packageChecker.api.BuildFileProvider
import com.intellij.packageChecker.api.PackageDeclaration
import com.intellij.packageChecker.model.Package
import com.intellij.packageChecker.model.ProjectSnapshot
import com.intellij.packageChecker.model.impl.MutableModuleModel
import com.intellij.packageChecker.model.impl.ProjectDependenciesModelImpl

/**
 * The modules of one build system with their dependency trees, read again after each import of the build system.
 */
abstract class BuildSystemDependenciesModelBase : Disposable {
  /**
   * Volatile so readers on other threads see the whole new list. The list is only ever replaced,
   * never changed in place.
   */
  @Volatile
  var modules: List<MutableModuleModel> = emptyList()
    private set

  abstract fun supports(project: Project): Boolean
  abstract fun supports(psiFile: PsiFile): Boolean
  abstract fun supports(module: Module): Boolean
  abstract fun getModificationTracker(psiFile: PsiFile): ModificationTracker
  abstract fun getAllModules(): Iterable<MutableModuleModel>

  /** Reads the modules; called once the subclass is set up. */
  fun init() {
    // Copied into a list so readers never walk the subclass's iterable.
    modules = getAllModules().toList()
  }

  /** Reads the modules again and hands them to the project's model. */
  fun refresh(project: Project) {
    // This model's own list must be fresh before the project model gathers every model's modules.
    init()
    ProjectDependenciesModelImpl.getInstance(project).changed()
  }

  open fun declaredDependencies(psiFile: PsiFile): List<PackageDeclaration> =
    BuildFileProvider.EP_NAME.getExtensions(psiFile.project).filter { it.supports(psiFile) }.flatMap { it.declaredDependencies(psiFile) }

  open fun declaredDependencies(module: Module): List<PackageDeclaration> =
    modules.filter { it.context == module }.mapNotNull { it.psiFile() }.flatMap { declaredDependencies(it) }

  open fun declaredDependencies(project: ProjectSnapshot): List<Package> =
    modules.flatMap { model -> model.packages.map { it.pkg } }

  override fun dispose() {}
}
