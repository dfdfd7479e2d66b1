/*
 * Base for inspections that check build files. checkFile skips files that no package service
 * supports and files outside any module. It then hands the file, its project, owning module and
 * service to the subclass, which returns the problems.
 */
package com.intellij.packageChecker.inspection

import com.intellij.codeInspection.InspectionManager
import com.intellij.codeInspection.LocalInspectionTool
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleUtil
import com.intellij.openapi.project.Project
import com.intellij.packageChecker.service.PackageService
import com.intellij.psi.PsiFile

/**
 * Runs on build files that a build-file provider supports, within the module that owns them.
 */
abstract class AbstractLocalLibrariesInspection : LocalInspectionTool() {

  override fun checkFile(file: PsiFile, manager: InspectionManager, isOnTheFly: Boolean): Array<ProblemDescriptor>? {
    val project = file.project
    val service = PackageService.getInstance(project)
    // Null instead of an empty array reports nothing for this file.
    if (!service.supports(file)) return null
    val module = ModuleUtil.findModuleForFile(file) ?: return null
    // A batch run (not on the fly) reaches the subclass as isHeadlessMode = true.
    return collectProblemDescriptors(file, project, module, service, !isOnTheFly).toTypedArray()
  }

  abstract fun collectProblemDescriptors(
    file: PsiFile,
    project: Project,
    module: Module,
    service: PackageService,
    isHeadlessMode: Boolean,
  ): List<ProblemDescriptor>
}
