// Stand-in for the IDE's service that reads and edits build-script dependencies through each build system's plug-in: here the Maven one, over the module's pom.xml.
package com.intellij.externalSystem

import com.intellij.buildsystem.model.DeclaredDependency
import com.intellij.buildsystem.model.unified.UnifiedCoordinates
import com.intellij.buildsystem.model.unified.UnifiedDependency
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiManager
import com.intellij.psi.xml.XmlFile
import com.intellij.psi.xml.XmlTag

class DependencyModifierService private constructor(private val project: Project) {
  private fun dependencyTags(module: Module): List<XmlTag> {
    val pom = module.contentRoot?.findChild("pom.xml") ?: return emptyList()
    val xml = PsiManager.getInstance(project).findFile(pom) as? XmlFile ?: return emptyList()
    return xml.rootTag?.findFirstSubTag("dependencies")?.subTags.orEmpty().filter { it.name == "dependency" }
  }

  private fun XmlTag.coordinates() = UnifiedCoordinates(findFirstSubTag("groupId")?.value, findFirstSubTag("artifactId")?.value, findFirstSubTag("version")?.value)

  /** The <dependency> entries of the module's pom.xml, each declared by its tag. */
  fun declaredDependencies(module: Module): List<DeclaredDependency> =
    dependencyTags(module).map { DeclaredDependency(UnifiedDependency(it.coordinates(), it.findFirstSubTag("scope")?.value), it) }

  /** Writes the new version into the entry of the old dependency. */
  fun updateDependency(module: Module, oldDescriptor: UnifiedDependency, newDescriptor: UnifiedDependency) {
    val tag = dependencyTags(module).firstOrNull { it.coordinates() == oldDescriptor.coordinates } ?: return
    val range = tag.findFirstSubTag("version")?.valueRange ?: return
    (tag.containingFile as XmlFile).document.replaceString(range.startOffset, range.endOffset, newDescriptor.coordinates.version ?: return)
  }

  companion object {
    @JvmStatic fun getInstance(project: Project): DependencyModifierService = DependencyModifierService(project)
  }
}
