/*
 * Checks that FindUsagesAction enables itself and opens a find view listing where the chosen
 * dependencies occur. It gets the project and a dependency list through its data context. The test
 * builds a one-module project with a pom and a Java source and wraps two packages in Dependency
 * objects tied to that module's pom. It runs update and then actionPerformed on the same event,
 * and reads the usage view content that is selected afterwards.
 */
package com.intellij.packageChecker.actions

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.module.ModuleManager
import com.intellij.packageChecker.model.Dependency
import com.intellij.packageChecker.model.Package
import com.intellij.packageChecker.model.PackageType
import com.intellij.packageChecker.testProject
import com.intellij.packageChecker.toolwindow.DependencyContext
import com.intellij.packageDependencies.ui.DependenciesPanel
import com.intellij.usageView.UsageViewContentManager
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals

class FindUsagesActionTest {
  @Test
  fun `shows the usages of the chosen dependencies of a module in the find view`() {
    val project = testProject(mapOf("src/App.java" to "class App {}", "pom.xml" to "<project/>"))
    val module = ModuleManager.getInstance(project).modules.single()
    // The last argument answers null whatever it is given; the context here carries only the
    // project, the module and the pom file.
    val context = DependencyContext(project, module, project.baseDir!!.findChild("pom.xml")!!, null) { _, _, _ -> null }
    val dependencies = listOf("junit", "hamcrest").map { Dependency(Package.create(project, PackageType.maven, "org", it, "1.0"), emptySet(), context) }
    // The data context answers only the project and dependency list keys; any other key gives
    // null.
    val event = AnActionEvent(DataContext { id ->
      when (id) {
        CommonDataKeys.PROJECT.name -> project
        DEPENDENCY_LIST.name -> dependencies
        else -> null
      }
    })
    val action = FindUsagesAction()
    // update runs before actionPerformed, as the platform would run them. For a non-empty
    // dependency list it must leave the action enabled and visible.
    action.update(event)
    assertEquals(true, event.presentation.isEnabledAndVisible)

    action.actionPerformed(event)
    val content = UsageViewContentManager.getInstance(project).selectedContent!!
    assertEquals("Usages of org:junit, org:hamcrest", content.displayName)
    // Each row names a file and its target. Both the pom and the Java source are listed, pom
    // first.
    assertEquals(listOf("pom.xml -> -", "App.java -> -"), (content.component as DependenciesPanel).rows)
  }
}
