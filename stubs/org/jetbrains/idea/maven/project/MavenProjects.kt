// Stand-in for the Maven plug-in's project model: the project folder's pom.xml, its coordinates and its direct dependencies (no resolution of transitive ones).
package org.jetbrains.idea.maven.project

import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.Topic
import org.jetbrains.idea.maven.model.MavenArtifact
import org.jetbrains.idea.maven.model.MavenArtifactNode
import org.w3c.dom.Element
import java.util.concurrent.ConcurrentHashMap
import javax.xml.parsers.DocumentBuilderFactory

class MavenId(val groupId: String?, val artifactId: String?, val version: String?) {
  val key: String get() = "$groupId:$artifactId:$version"
}

class MavenProject(val file: VirtualFile) {
  private val root: Element by lazy { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file.toNioPath().toFile()).documentElement }

  /** Whether the pom is well-formed XML: the Maven plug-in loads no project from one that is not. */
  val isReadable: Boolean get() = runCatching { root }.isSuccess

  private fun Element.child(name: String): Element? =
    (0 until childNodes.length).map { childNodes.item(it) }.filterIsInstance<Element>().firstOrNull { it.tagName == name }

  private fun Element.text(name: String): String? = child(name)?.textContent?.trim()

  val mavenId: MavenId get() = MavenId(root.text("groupId") ?: root.child("parent")?.text("groupId"), root.text("artifactId"), root.text("version"))
  val displayName: String get() = mavenId.artifactId ?: file.name

  val dependencyTree: List<MavenArtifactNode>
    get() {
      val dependencies = root.child("dependencies") ?: return emptyList()
      return (0 until dependencies.childNodes.length).map { dependencies.childNodes.item(it) }.filterIsInstance<Element>().map {
        MavenArtifactNode(MavenArtifact(it.text("groupId") ?: "", it.text("artifactId") ?: "", it.text("version")), emptyList())
      }
    }
}

class MavenProjectsTree(val projects: List<MavenProject>)

class MavenProjectsManager private constructor(private val project: Project) {
  /**
   * Only the project folder's own pom.xml is read, and only if it parses. The Maven plug-in's tree
   * also holds module and linked projects.
   */
  val projectsTree: MavenProjectsTree?
    get() = project.baseDir?.findChild("pom.xml")?.let { MavenProject(it) }?.takeIf { it.isReadable }?.let { MavenProjectsTree(listOf(it)) }

  val projects: List<MavenProject> get() = projectsTree?.projects.orEmpty()
  /**
   * No project is ever ignored here, unlike the Maven plug-in, which leaves out the projects the
   * user ignores.
   */
  val nonIgnoredProjects: List<MavenProject> get() = projects

  fun findProject(file: VirtualFile): MavenProject? = projects.firstOrNull { it.file == file }
  fun findProject(module: Module): MavenProject? = projects.firstOrNull { module.contentRoot != null && it.file.parent == module.contentRoot }

  companion object {
    private val managers = ConcurrentHashMap<Project, MavenProjectsManager>()
    @JvmStatic fun getInstance(project: Project): MavenProjectsManager = managers.getOrPut(project) { MavenProjectsManager(project) }
  }
}

interface MavenImportListener {
  fun importFinished(importedProjects: Collection<MavenProject>, newModules: List<Module>) {}

  companion object {
    @JvmField val TOPIC: Topic<MavenImportListener> = Topic("Maven import", MavenImportListener::class.java)
  }
}
