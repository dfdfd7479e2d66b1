/*
 * Reports vulnerable libraries declared in or imported by a build file, skipping any the user has
 * marked as ignored for a module. Ignore entries are kept in three parallel lists, edited through
 * the options pane or through ignoreVulnerability. After adding an entry, ignoreVulnerability
 * restarts code analysis and refreshes the project dependency model. collectProblemDescriptors
 * filters out ignored packages and drops imported packages that match a declared one. It then asks
 * PackageChecker for each package's status and hands only the Vulnerable results to
 * LocalProblemDescriptorBuilder.
 */
package com.intellij.packageChecker.inspection

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.codeInspection.options.OptPane
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.packageChecker.PackageCheckerBundle
import com.intellij.packageChecker.matchCoordinates
import com.intellij.packageChecker.inspection.problemDescriptor.LocalProblemDescriptorBuilder
import com.intellij.packageChecker.model.Package
import com.intellij.packageChecker.model.impl.ProjectDependenciesModelImpl
import com.intellij.packageChecker.service.PackageChecker
import com.intellij.packageChecker.service.PackageService
import com.intellij.packageChecker.service.Vulnerable
import com.intellij.psi.PsiFile
import com.intellij.util.concurrency.annotations.RequiresEdt
import kotlin.jvm.JvmField

class VulnerableLibrariesLocalInspection : AbstractLocalLibrariesInspection() {

  override fun runForWholeFile(): Boolean = true

  /**
   * When false, isIgnorable returns false and collectProblemDescriptors applies no ignore
   * filtering, though the three lists stay as they are.
   */
  @JvmField
  var isIgnoringEnabled = false

  // The three lists are parallel: entry i of each describes one ignored package.
  @JvmField
  var ignoredModules = mutableListOf<String>()

  @JvmField
  var ignoredPackages = mutableListOf<String>()

  @JvmField
  var ignoredReasons = mutableListOf<String>()

  /**
   * The string keys bind the checkbox and the table columns to fields by name, so they must match
   * the field names exactly.
   */
  override fun getOptionsPane(): OptPane {
    val ignoringCheckbox = OptPane.checkbox(
      "isIgnoringEnabled",
      PackageCheckerBundle.message("ignoreVulnerabilities.optionPane.isIgnoringEnabled")
    )
    val table = OptPane.table(
      PackageCheckerBundle.message("ignoreVulnerabilities.optionPane.title"),
      OptPane.column("ignoredModules", PackageCheckerBundle.message("ignoreVulnerabilities.optionPane.moduleColumn")),
      OptPane.column("ignoredPackages", PackageCheckerBundle.message("ignoreVulnerabilities.optionPane.packageColumn")),
      OptPane.column("ignoredReasons", PackageCheckerBundle.message("ignoreVulnerabilities.optionPane.reasonColumn")),
    )
    return OptPane.pane(ignoringCheckbox, table)
  }

  @RequiresEdt
  fun ignoreVulnerability(project: Project, pkg: Package, moduleName: String, reason: String) {
    // Ignoring is switched on even when the entry already exists.
    ApplicationManager.getApplication().runWriteAction {
      isIgnoringEnabled = true
      // If this module and coordinates pair is already listed, nothing is added and analysis is
      // not restarted.
      if (isIgnorable(pkg, moduleName)) {
        return@runWriteAction
      }

      ignoredModules.add(moduleName)
      ignoredPackages.add(pkg.searchCoordinates)
      ignoredReasons.add(reason)

      DaemonCodeAnalyzer
        .getInstance(project)
        .restart()

      val model = project.service<ProjectDependenciesModelImpl>()
      model.refresh(project)
    }
  }

  /**
   * Collects the indexes whose module equals moduleName, then checks whether any of those indexes
   * holds the same search coordinates. With modules [a, b, a] and packages [x, y, z], module a
   * with package z gives indexes {0, 2}; index 2 holds z, so the result is true. Module b with
   * package x gives false.
   */
  fun isIgnorable(pkg: Package, moduleName: String): Boolean {
    if (!isIgnoringEnabled) return false
    val moduleIndexes = ignoredModules.mapIndexedNotNull { index, moduleInDb ->
      if (moduleName == moduleInDb) index else null
    }
    return ignoredPackages.filterIndexed { packageIndex, searchCoordinates ->
      packageIndex in moduleIndexes && searchCoordinates == pkg.searchCoordinates
    }.isNotEmpty()
  }

  override fun collectProblemDescriptors(
    file: PsiFile,
    project: Project,
    module: Module,
    service: PackageService,
    isHeadlessMode: Boolean,
  ): List<ProblemDescriptor> {
    // Declared dependencies are keyed by their package, and ignore entries are matched against the
    // current module's name.
    val declared = if (isIgnoringEnabled) {
      service.declaredDependencies(file).filterNot { dependency -> isIgnorable(dependency.pkg, module.name) }.associateBy { it.pkg }
    }
    else {
      service.declaredDependencies(file).associateBy { it.pkg }
    }
    // Match coordinates of the declared packages, used below to skip imported packages already
    // covered by a declaration.
    val declaredVariants = declared.keys.map { it.matchCoordinates() }.toSet()
    val imported = if (isIgnoringEnabled) {
      // Imported packages whose match coordinates equal a declared one are dropped in both branches
      // so each is reported once.
      service.importedDependencies(file).toSet().filter { pkg ->
        !declaredVariants.contains(pkg.matchCoordinates()) && !isIgnorable(pkg, module.name)
      }
    }
    else {
      service.importedDependencies(file).toSet().filter { pkg -> !declaredVariants.contains(pkg.matchCoordinates()) }
    }
    val checker = PackageChecker.getInstance(project)
    // The safe cast discards every status that is not Vulnerable.
    val vulnerableDependencies = (declared.keys + imported).mapNotNull { checker.packageStatus(it) as? Vulnerable }
    // Null when the model has no modules yet or none has this file as its build file.
    val modelId = ProjectDependenciesModelImpl.getInstance(project).modules.value?.firstOrNull { it.buildFile == file.virtualFile }?.id
    return LocalProblemDescriptorBuilder(
      file, declared, service, isHeadlessMode, module, modelId, shortName
    ).descriptors(vulnerableDependencies)
  }
}
