// Stand-in for the Amper plug-in's project model; no Amper project is loaded here.
package com.intellij.amper.project.entities

import com.intellij.openapi.project.Project
import com.intellij.platform.workspace.storage.url.VirtualFileUrl

class AmperModel(val modules: List<Module>) {
  class Module(val name: String, val fragments: List<Fragment>, val templates: List<VirtualFileUrl>, val sourceFileUrl: VirtualFileUrl?)

  class Fragment(val name: String, val externalDependencies: List<Notation>) {
    sealed interface Notation {
      class MavenDependency(val coordinates: String) : Notation
    }
  }
}

fun Project.getAmperModel(): AmperModel? = null
