// Stand-in for the IDE's project structure: content roots and the libraries a module's .iml file lists.
package com.intellij.openapi.roots

import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.module.ModuleUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.roots.impl.libraries.LibraryEx
import com.intellij.openapi.roots.libraries.Library
import com.intellij.openapi.util.ModificationTracker
import com.intellij.openapi.vfs.VirtualFile
import org.w3c.dom.Element
import javax.xml.parsers.DocumentBuilderFactory

class ModuleRootManager private constructor(private val module: Module) {
  val contentRoots: Array<VirtualFile> get() = listOfNotNull(module.contentRoot).toTypedArray()

  /** The libraries of the module's .iml: `orderEntry type="library"` by name, `module-library` by its library's name. */
  val libraries: List<Library>
    get() {
      val file = module.moduleFile?.takeIf { it.isValid } ?: return emptyList()
      val document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file.toNioPath().toFile())
      val entries = document.getElementsByTagName("orderEntry")
      return (0 until entries.length).mapNotNull { i ->
        val entry = entries.item(i) as Element
        when (entry.getAttribute("type")) {
          "library" -> LibraryEx(entry.getAttribute("name"))
          "module-library" -> (entry.getElementsByTagName("library").item(0) as? Element)?.getAttribute("name")?.let { LibraryEx(it) }
          else -> null
        }
      }
    }

  fun orderEntries(): OrderEnumerator = OrderEnumerator(listOf(module))

  val contentRootUrls: Array<String> get() = (module.contentRoot?.let { listOf(it.url) } ?: module.contentEntryUrls).toTypedArray()

  val modifiableModel: ModifiableRootModel get() = ModifiableRootModel(module)

  companion object {
    @JvmStatic fun getInstance(module: Module): ModuleRootManager = ModuleRootManager(module)
  }
}

/** Changes of a module's roots, applied to the module on [commit]. */
class ModifiableRootModel(private val module: Module) {
  private val contentEntries = mutableListOf<ContentEntry>()

  fun addContentEntry(url: String): ContentEntry = ContentEntry(url).also { contentEntries += it }
  /**
   * The SDK is ignored here and inheritSdk does nothing, whereas the IDE's model records the
   * module's own or inherited SDK on commit.
   */
  fun setSdk(@Suppress("UNUSED_PARAMETER") sdk: Sdk?) {}
  fun inheritSdk() {}

  fun commit() {
    module.contentEntryUrls = contentEntries.map { it.url }
  }
}

class ContentEntry(val url: String) {
  /**
   * The folder is not recorded here, whereas the IDE adds it to the entry and returns it.
   */
  @Suppress("UNUSED_PARAMETER") fun addSourceFolder(url: String, isTestSource: Boolean) {}
}

class OrderEnumerator(private val modules: List<Module>) {
  fun forEachLibrary(processor: (Library) -> Boolean) {
    for (module in modules) for (library in ModuleRootManager.getInstance(module).libraries) if (!processor(library)) return
  }

  companion object {
    @JvmStatic fun orderEntries(project: Project): OrderEnumerator = OrderEnumerator(ModuleManager.getInstance(project).modules.toList())
    @JvmStatic fun orderEntries(module: Module): OrderEnumerator = OrderEnumerator(listOf(module))
  }
}

class ProjectFileIndex private constructor(private val project: Project) {
  fun getModuleForFile(file: VirtualFile): Module? = ModuleUtil.findModuleForFile(file, project)
  fun isInContent(file: VirtualFile): Boolean = getModuleForFile(file) != null

  companion object {
    @JvmStatic fun getInstance(project: Project): ProjectFileIndex = ProjectFileIndex(project)
  }
}

class ProjectRootManager private constructor(private val project: Project) : ModificationTracker {
  val contentRoots: Array<VirtualFile> get() = ModuleManager.getInstance(project).modules.mapNotNull { it.contentRoot }.toTypedArray()
  /**
   * Always 0 here, whereas the IDE's count grows with each root change, so a value cached against
   * it is never seen as outdated in this stub.
   */
  override fun getModificationCount(): Long = 0

  companion object {
    @JvmStatic fun getInstance(project: Project): ProjectRootManager = ProjectRootManager(project)
  }
}
