/*
 * Builds inspection problems for a build file's vulnerable packages and attaches quick fixes that
 * rewrite a package's version or add the package to the inspection's ignore list. descriptors
 * removes duplicate statuses, makes one roots query for all packages, and chooses where each
 * problem goes. problem then assembles the fixes and creates the descriptor through the project's
 * inspection manager.
 */
package com.intellij.packageChecker.inspection.problemDescriptor

import com.intellij.codeInspection.InspectionManager
import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.codeInspection.ProblemHighlightType
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.packageChecker.PackageCheckerBundle
import com.intellij.packageChecker.api.PackageDeclaration
import com.intellij.packageChecker.inspection.VulnerableLibrariesLocalInspection
import com.intellij.packageChecker.model.Package
import com.intellij.packageChecker.model.simplifiedCoordinates
import com.intellij.packageChecker.service.PackageService
import com.intellij.packageChecker.service.Vulnerable
import com.intellij.profile.codeInspection.InspectionProjectProfileManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

/**
 * Turns the vulnerable packages of one build file into problems: a declared package at its declaration,
 * a package pulled in by declared ones at each of them, and any other one where the file names it.
 */
class LocalProblemDescriptorBuilder(
  private val file: PsiFile,
  private val declared: Map<Package, PackageDeclaration>,
  private val service: PackageService,
  private val isHeadlessMode: Boolean,
  private val module: Module,
  private val modelId: String?,
  private val toolShortName: String,
) {
  private val manager = InspectionManager.getInstance(file.project)

  fun descriptors(vulnerable: List<Vulnerable>): List<ProblemDescriptor> {
    // The first status per package wins, so a package listed twice still yields one problem.
    val unique = vulnerable.distinctBy { it.pkg }
    // One getRoots call covers every package; the result is looked up per package below.
    val roots = service.getRoots(file, unique.map { it.pkg })
    return unique.flatMap { status ->
      val pkg = status.pkg
      val description = PackageCheckerBundle.message("vulnerable.package.description", pkg.coordinates, status.vulnerabilities.size,
                                                     status.vulnerabilities.joinToString { it.id })
      // A package declared here gets exactly one problem, at its declaration; without an element
      // it falls back to the whole file with the declaration's range.
      declared[pkg]?.let { return@flatMap listOf(problem(it.psiElement ?: file, it.range, description, status)) }
      // Roots that this file does not declare are dropped.
      val declaredRoots = roots[pkg].orEmpty().mapNotNull { declared[it] }
      if (declaredRoots.isNotEmpty()) {
        // One problem per declared root, each with status null and so without fixes; a package
        // pulled in by two declared packages yields two problems.
        return@flatMap declaredRoots.map { root ->
          problem(root.psiElement ?: file, root.range,
                  PackageCheckerBundle.message("vulnerable.transitive.description", root.pkg.coordinates, description), null)
        }
      }
      // The last resort is the first occurrence of the package name in the text, e.g. "lodash"
      // found at 40 gives 40..46, or the whole file when the name does not occur.
      val index = file.text.indexOf(pkg.name)
      val range = if (index >= 0) TextRange(index, index + pkg.name.length) else TextRange(0, file.textLength)
      listOf(problem(file, range, description, status))
    }
  }

  private fun problem(element: PsiElement, range: TextRange?, description: String, status: Vulnerable?): ProblemDescriptor {
    // A null status gives no fixes; the update fix needs a fixVersion, which exists only when
    // every advisory names a fixed version.
    val fixes = listOfNotNull(
      status?.fixVersion?.let { UpdateVersionFix(file, status.pkg, it, service) },
      status?.let { IgnoreVulnerabilityFix(it.pkg, module.name, toolShortName) },
    )
    // The descriptor counts as on the fly only outside headless mode.
    return manager.createProblemDescriptor(element, range, description, ProblemHighlightType.GENERIC_ERROR_OR_WARNING,
                                           !isHeadlessMode, *fixes.toTypedArray())
  }

  /**
   * Rewrites the package's declaration in the file to the given version through the service.
   */
  private class UpdateVersionFix(private val file: PsiFile, private val pkg: Package, private val version: String,
                                 private val service: PackageService) : LocalQuickFix {
    override fun getFamilyName(): String = PackageCheckerBundle.message("fix.update.family")
    override fun getName(): String = PackageCheckerBundle.message("fix.update.name", pkg.simplifiedCoordinates(), version)
    override fun applyFix(project: Project, descriptor: ProblemDescriptor) = service.updatePackageDeclaration(file, pkg, version)
  }

  private class IgnoreVulnerabilityFix(private val pkg: Package, private val moduleName: String, private val shortName: String) : LocalQuickFix {
    override fun getFamilyName(): String = PackageCheckerBundle.message("fix.ignore.name", pkg.simplifiedCoordinates())
    override fun applyFix(project: Project, descriptor: ProblemDescriptor) {
      // Looks up the inspection by short name in the current profile; if that tool is not a
      // VulnerableLibrariesLocalInspection, the fix does nothing.
      val tool = InspectionProjectProfileManager.getInstance(project).currentProfile
        .getUnwrappedTool(shortName, descriptor.psiElement) as? VulnerableLibrariesLocalInspection ?: return
      // Records the package as ignored for this module, with a fixed reason text.
      tool.ignoreVulnerability(project, pkg, moduleName, PackageCheckerBundle.message("fix.ignore.reason"))
    }
  }
}
