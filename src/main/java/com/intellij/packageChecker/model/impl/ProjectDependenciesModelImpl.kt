package com.intellij.packageChecker.model.impl

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.packageChecker.java.ProjectDependenciesModels
import com.intellij.packageChecker.model.Dependency
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** One module of a build system: its build file and its dependency trees. */
class MutableModuleModel(
  val name: String,
  val context: Module,
  val buildFile: VirtualFile,
  var packages: Set<Dependency>,
  val project: Project,
) {
  val id: String get() = "$name:${buildFile.path}"

  fun psiFile(): PsiFile? = PsiManager.getInstance(project).findFile(buildFile)
}

/**
 * The modules of every build-system model that supports the project; null until first read.
 */
@Service(Service.Level.PROJECT)
class ProjectDependenciesModelImpl(private val project: Project) {
  private val state = MutableStateFlow<List<MutableModuleModel>?>(null)

  val modules: StateFlow<List<MutableModuleModel>?>
    get() {
      // The first access gathers the modules, so callers don't start from an empty state.
      if (state.value == null) changed()
      return state
    }

  private fun models() = ProjectDependenciesModels.EP_NAME.getExtensions(project).filter { it.supports(project) }

  /** Called by a model after it read its modules again. */
  fun changed() {
    // Rebuilt from the current list of every supporting model; a model that stops supporting the
    // project drops out.
    state.value = models().flatMap { it.modules }
  }

  /**
   * Each model calls changed() after its own refresh, so the state is rebuilt once per model.
   */
  fun refresh(project: Project) = models().forEach { it.refresh(project) }

  companion object {
    fun getInstance(project: Project): ProjectDependenciesModelImpl = project.service()
  }
}
