// Stand-in for the IDE's modules: one module per project folder, read from the folder's .iml file when it has one.
package com.intellij.openapi.module

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import java.util.concurrent.ConcurrentHashMap

class Module(val project: Project, val name: String, val moduleFile: VirtualFile?, val contentRoot: VirtualFile?) : UserDataHolderBase() {
  val isDisposed: Boolean get() = project.isDisposed
  val isLoaded: Boolean get() = true
  val moduleFilePath: String get() = moduleFile?.path ?: "${contentRoot?.path ?: project.basePath}/$name.iml"
  override fun toString(): String = "Module($name)"
}

class ModuleManager private constructor(private val project: Project) {
  val modules: Array<Module> by lazy {
    val root = project.baseDir
    val iml = root?.children?.firstOrNull { it.extension == "iml" }
    arrayOf(Module(project, iml?.nameWithoutExtension ?: project.name, iml, root))
  }

  fun findModuleByName(name: String): Module? = modules.firstOrNull { it.name == name }

  companion object {
    private val managers = ConcurrentHashMap<Project, ModuleManager>()
    @JvmStatic fun getInstance(project: Project): ModuleManager = managers.getOrPut(project) { ModuleManager(project) }
  }
}

object ModuleUtil {
  @JvmStatic fun findModuleForFile(file: PsiFile): Module? = file.virtualFile?.let { findModuleForFile(it, file.project) }

  @JvmStatic fun findModuleForFile(file: VirtualFile, project: Project): Module? =
    ModuleManager.getInstance(project).modules.firstOrNull { m -> m.contentRoot?.let { VfsUtil.isAncestor(it, file, false) } == true }
}

typealias ModuleUtilCore = ModuleUtil
