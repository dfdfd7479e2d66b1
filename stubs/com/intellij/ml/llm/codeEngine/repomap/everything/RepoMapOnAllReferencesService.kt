// Stand-in for the AI core plug-in's repository map service: the stand-in builds no map.
package com.intellij.ml.llm.codeEngine.repomap.everything

import ai.jetbrains.code.features.repomap.RepoMap
import com.intellij.ml.llm.codeEngine.IJVirtualPath
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.SmartPsiElementPointer

@Service(Service.Level.PROJECT)
class RepoMapOnAllReferencesService(private val project: Project) {
  val repoMap: RepoMap<IJVirtualPath, SmartPsiElementPointer<out PsiElement>>? = null
}
