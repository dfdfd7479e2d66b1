// Stand-in for the Amper plug-in's project manager.
package com.intellij.amper.project

import com.intellij.openapi.project.Project

class AmperProjectManager private constructor() {
  val isAmperProject: Boolean get() = false

  companion object {
    @JvmStatic fun getInstance(project: Project): AmperProjectManager = AmperProjectManager()
  }
}
