// Stand-in for the IDE's dependency analysis: for each file of a scope, the files its references resolve to.
package com.intellij.packageDependencies

import com.intellij.analysis.AnalysisScope
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager

class ForwardDependenciesBuilder(val project: Project, val scope: AnalysisScope) {
  val dependencies: MutableMap<PsiFile, Set<PsiFile>> = LinkedHashMap()

  fun analyze() {
    for (file in scope.files) {
      val psi = PsiManager.getInstance(project).findFile(file) ?: continue
      val used = LinkedHashSet<PsiFile>()
      fun walk(element: PsiElement) {
        element.references.forEach { reference -> reference.resolve()?.containingFile?.let { if (it != psi) used += it } }
        element.children.forEach { walk(it) }
      }
      walk(psi)
      dependencies[psi] = used
    }
  }
}
