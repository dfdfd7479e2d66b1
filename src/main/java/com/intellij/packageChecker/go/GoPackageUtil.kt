package com.intellij.packageChecker.go

import com.goide.util.GoUtil
import com.goide.vgo.mod.psi.VgoFile
import com.goide.vgo.project.VgoDependency
import com.goide.vgo.project.VgoModulesRegistry
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.packageChecker.model.Package
import com.intellij.packageChecker.model.PackageType
import com.intellij.psi.PsiFile

/** A go.mod requirement as a package named by its module path; null without a version. */
fun VgoDependency.toPackage(project: Project? = null): Package? {
  // A Package needs a version, so a requirement without one gives no package.
  val version = version ?: return null
  return Package.create(project, PackageType.go, name = importPath, version = version)
}

/** The requirements of a go.mod file. */
fun PsiFile.getDependencies(): List<VgoDependency> {
  if (this !is VgoFile) return emptyList()
  // Files outside every module, or with no Go module registered for this file, give no
  // requirements.
  val module = GoUtil.module(this) ?: return emptyList()
  return VgoModulesRegistry.getInstance(project).findVgoModule(module, virtualFile)?.dependencies.orEmpty()
}

/** Go support covers go.mod files ... */
fun PsiFile.isEnabled(): Boolean = this is VgoFile

/** ... and modules with a Go module in them. */
fun Module.isEnabled(): Boolean = VgoModulesRegistry.getInstance(project).getModules(this).isNotEmpty()
