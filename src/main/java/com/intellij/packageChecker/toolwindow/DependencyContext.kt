package com.intellij.packageChecker.toolwindow

import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.packageChecker.model.Package
import com.intellij.psi.PsiElement

/**
 * Where a dependency comes from: its module and build file. The declaring element is looked up when asked,
 * so that it follows edits of the file; [psiElement] is one known in advance.
 */
class DependencyContext(
  val project: Project,
  val module: Module?,
  val buildFile: VirtualFile,
  private val psiElement: PsiElement? = null,
  private val findPsiElement: (VirtualFile, Module, Package) -> PsiElement?,
) {
  /**
   * The element given in advance is used while it is still valid; otherwise it is looked up again,
   * and without a module the result is null.
   */
  fun findDeclaration(pkg: Package): PsiElement? =
    psiElement?.takeIf { it.isValid } ?: module?.let { findPsiElement(buildFile, it, pkg) }
}
