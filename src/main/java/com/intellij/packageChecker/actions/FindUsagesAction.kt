/*
 * Shows where project code uses the dependencies selected in a list, by running forward-dependency
 * analysis for them. update enables the action only when every selected dependency has a module, a
 * supported package type and, for npm and pypi, valid source directories. actionPerformed groups
 * the selection by module and queues a background task. The task's run resolves and analyzes
 * builders, then onSuccess shows the usages or an error notification. The task's two lateinit
 * fields are written in run and read in onSuccess, so onSuccess depends on run having completed.
 */
package com.intellij.packageChecker.actions

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.module.Module
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.intellij.packageChecker.PackageCheckerBundle
import com.intellij.packageChecker.model.Dependency
import com.intellij.packageChecker.model.ForwardDependenciesBuilderResolver
import com.intellij.packageChecker.model.PackageType
import com.intellij.packageChecker.model.SourcedDependency
import com.intellij.packageChecker.model.simplifiedCoordinates
import com.intellij.packageChecker.toolwindow.controller.PackageCheckerViewService
import com.intellij.packageDependencies.ForwardDependenciesBuilder

class FindUsagesAction : AnAction() {

    private val supportedPackageTypes = setOf(
        PackageType.maven,
        PackageType.npm,
        PackageType.pypi
    )

    /**
     * Package types that also need a SourcedDependency with non-empty, valid directory sources;
     * maven passes without that check.
     */
    private val sourcedDependencies = setOf(
        PackageType.npm,
        PackageType.pypi,
    )

    override fun update(e: AnActionEvent) {
        // Hidden by default, so every early return leaves the action unavailable, and a single
        // failing dependency in the selection hides it too.
        e.presentation.isEnabledAndVisible = false
        val project = e.project
        if (project == null || project.isDisposed) return
        val selectedDependencies = e.getData(DEPENDENCY_LIST)
        if (selectedDependencies.isNullOrEmpty()) return
        e.presentation.isEnabledAndVisible = selectedDependencies.all {
            val packageType = it.pkg.type
            val isSupportedDependency = it.context?.module != null
                    && supportedPackageTypes.contains(packageType)
            if (!sourcedDependencies.contains(packageType)) return@all isSupportedDependency
            return@all it is SourcedDependency && isSupportedDependency
                    && it.sourceDirectories.isNotEmpty()
                    && it.sourceDirectories.all { directory -> directory.isValid && directory.isDirectory }
        }
    }

    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project ?: return
        val chosenDependencies = e.getData(DEPENDENCY_LIST) ?: return
        // Dependencies without a module context are dropped. For example, two selections in module
        // A and one in B give {A: [d1, d2], B: [d3]}.
        val moduleToDependencies = chosenDependencies
            .mapNotNull {
                val module = it.context?.module ?: return@mapNotNull null
                module to it
            }.groupBy(keySelector = { it.first }, valueTransform = { it.second })

        runFindTask(project, moduleToDependencies)
    }

    private fun runFindTask(
        project: Project,
        moduleToDependencies: Map<Module, List<Dependency>>,
    ) {
        object : Task.Backgroundable(project, PackageCheckerBundle.message("action.PCFindUsagesAction.task.text")) {

            lateinit var forwardDependenciesBuilders: List<ForwardDependenciesBuilder>
            lateinit var findUsagesTitle: String

            override fun run(indicator: ProgressIndicator) {
                indicator.isIndeterminate = false
                indicator.text2 = PackageCheckerBundle.message("action.PCFindUsagesAction.indicator.looking.text")

                forwardDependenciesBuilders = moduleToDependencies.flatMap { (module, dependencies) ->
                    ProgressManager.checkCanceled()
                    // Within a module, dependencies are split by package type because each type
                    // has its own resolver. One resolve call may return several builders, and all
                    // of them are flattened into one list.
                    val dependenciesByResolver = dependencies.groupBy { it.pkg.type }

                    dependenciesByResolver.map { (resolverType, dependencies) ->
                        ForwardDependenciesBuilderResolver
                            .supportedResolver(project, resolverType)
                            .resolve(project, module, dependencies)
                    }.flatten()
                }
                // Names are deduplicated, so the same package selected in two modules counts once.
                // With five distinct names, the title shows the first three joined by ", "
                // followed by "...".
                val dependenciesContentName = moduleToDependencies.values.flatten()
                    .map { it.pkg.simplifiedCoordinates() }.distinct()

                findUsagesTitle = if (dependenciesContentName.size == 1) {
                    PackageCheckerBundle.message("dependency.usages.panel.content.name", dependenciesContentName.first())
                } else {
                    PackageCheckerBundle.message(
                        "dependency.usages.panel.content.name",
                        dependenciesContentName.take(3).joinToString(", ") + if (dependenciesContentName.size > 3) "..." else ""
                    )
                }

                // The fraction is index/size, so with 4 builders it reports 0, 0.25, 0.5 and 0.75
                // before each analyze call and never reaches 1 inside this loop.
                forwardDependenciesBuilders.forEachIndexed { index, builder ->
                    indicator.fraction = index.toDouble() / forwardDependenciesBuilders.size
                    builder.analyze()
                }
            }

            override fun onSuccess() {
                // An empty list means no resolver produced a builder for any selected dependency.
                if (forwardDependenciesBuilders.isEmpty()) {
                    PackageCheckerViewService.getInstance(project).showErrorNotification(PackageCheckerBundle.message("action.PCFindUsagesAction.error.usages.notfound.text"))
                    return
                }
                PackageCheckerViewService.getInstance(project).showUsages(findUsagesTitle, forwardDependenciesBuilders)
            }
        }.queue()
    }

    override fun getActionUpdateThread(): ActionUpdateThread {
        // Runs update on a background thread instead of the UI thread.
        return ActionUpdateThread.BGT
    }
}
