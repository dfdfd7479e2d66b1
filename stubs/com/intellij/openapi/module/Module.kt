// Stand-in for the IDE's modules: one module per project folder, read from the folder's .iml file when it has one, and
// the non-persistent modules that the plug-in adds.
package com.intellij.openapi.module

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import java.util.concurrent.ConcurrentHashMap

class Module(val project: Project, val name: String, val moduleFile: VirtualFile?, val contentRoot: VirtualFile?) : UserDataHolderBase(), Disposable {
  val isDisposed: Boolean get() = project.isDisposed || Disposer.isDisposed(this)
  /** The content entry URLs that the module's committed root model gives. */
  internal var contentEntryUrls: List<String> = emptyList()
  val isLoaded: Boolean get() = true
  val moduleFilePath: String get() = moduleFile?.path ?: "${contentRoot?.path ?: project.basePath}/$name.iml"
  override fun toString(): String = "Module($name)"
  override fun dispose() {}
}

class ModuleManager private constructor(private val project: Project) {
  private val folderModules: Array<Module> by lazy {
    val root = project.baseDir
    val iml = root?.children?.firstOrNull { it.extension == "iml" }
    arrayOf(Module(project, iml?.nameWithoutExtension ?: project.name, iml, root))
  }
  private val nonPersistentModules = java.util.concurrent.CopyOnWriteArrayList<Module>()

  val modules: Array<Module> get() = folderModules + nonPersistentModules

  /** A module that is not saved with the project; it has no module file and no content until its root model is committed. */
  fun newNonPersistentModule(name: String, moduleTypeId: String): Module = Module(project, name, null, null).also { nonPersistentModules += it }

  fun disposeModule(module: Module) {
    nonPersistentModules.remove(module)
    Disposer.dispose(module)
  }

  fun findModuleByName(name: String): Module? = modules.firstOrNull { it.name == name }

  companion object {
    private val managers = ConcurrentHashMap<Project, ModuleManager>()
    @JvmStatic fun getInstance(project: Project): ModuleManager = managers.getOrPut(project) { ModuleManager(project) }
  }
}

object ModuleUtil {
  @JvmStatic fun findModuleForFile(file: PsiFile): Module? = file.virtualFile?.let { findModuleForFile(it, file.project) }

  /**
   * Matches by contentRoot alone, which a non-persistent module never gets here, so only the
   * folder module is found.
   */
  @JvmStatic fun findModuleForFile(file: VirtualFile, project: Project): Module? =
    ModuleManager.getInstance(project).modules.firstOrNull { m -> m.contentRoot?.let { VfsUtil.isAncestor(it, file, false) } == true }
}

typealias ModuleUtilCore = ModuleUtil

class ModuleType(val id: String)

class ModuleTypeManager {
  val defaultModuleType: ModuleType = ModuleType("EMPTY_MODULE")

  companion object {
    private val instance = ModuleTypeManager()
    @JvmStatic fun getInstance(): ModuleTypeManager = instance
  }
}
