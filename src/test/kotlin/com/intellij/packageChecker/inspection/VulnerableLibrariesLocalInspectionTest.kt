/*
 * Tests the local inspection that flags dependencies with known vulnerabilities, using advisories
 * from one database served for the whole class. The problems helper builds a fresh project and
 * creates the tool. It lets the caller configure the tool, runs checkFile on one file, and
 * flattens each problem into highlighted text, description and fix names. The tests cover where
 * composer and module files are highlighted, how the per-module ignore list and its switch filter
 * results, and how the ignore fix updates the tool registered in the project's profile.
 */
package com.intellij.packageChecker.inspection

import com.intellij.codeInspection.InspectionManager
import com.intellij.packageChecker.ADVISORIES
import com.intellij.packageChecker.COMPOSER_JSON
import com.intellij.packageChecker.COMPOSER_LOCK
import com.intellij.packageChecker.model.Package
import com.intellij.packageChecker.model.PackageType
import com.intellij.packageChecker.psi
import com.intellij.packageChecker.startDatabase
import com.intellij.packageChecker.testProject
import com.intellij.profile.codeInspection.InspectionProjectProfileManager
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals

class VulnerableLibrariesLocalInspectionTest {
  companion object {
    /**
     * lazy starts the server on first access. start touches it so the server runs before any test,
     * and stop shuts down that same instance after all tests.
     */
    private val database by lazy { startDatabase(ADVISORIES) }

    @JvmStatic @BeforeAll fun start() { database }
    @JvmStatic @AfterAll fun stop() = database.stop()
  }

  /**
   * configure runs after the tool is created but before the file is checked, so any ignores it
   * records are in effect for the check.
   */
  private fun problems(files: Map<String, String>, name: String = "composer.json", configure: (VulnerableLibrariesLocalInspection, com.intellij.openapi.project.Project) -> Unit = { _, _ -> }): List<String> {
    val project = testProject(files)
    val tool = VulnerableLibrariesLocalInspection()
    configure(tool, project)
    val file = project.psi(name)
    // orEmpty turns a null result into an empty list of problems.
    return tool.checkFile(file, InspectionManager.getInstance(project), true).orEmpty().map {
      // Each problem becomes the source text under its range, for example "^7.4" for guzzle, then
      // its description, then its fix names joined by ", ".
      file.text.substring(it.textRange.startOffset, it.textRange.endOffset) + " | " + it.descriptionTemplate + " | " + it.fixes.orEmpty().joinToString { f -> f.getName() }
    }
  }

  @Test
  fun `reports the declared package that the database lists at its version, with the upgrade`() {
    val problems = problems(mapOf("composer.json" to COMPOSER_JSON, "composer.lock" to COMPOSER_LOCK))
    // Only guzzle is reported, because its locked 7.4.1 falls in A-1's range while monolog's 3.3.1
    // is past A-2's fixed 2.0.
    assertEquals(1, problems.size, problems.toString())
    // The upgrade target 7.4.5 is A-1's fixed version. The upgrade fix comes first and the ignore
    // fix last.
    assertEquals("\"^7.4\" | Dependency guzzlehttp/guzzle:7.4.1 has 1 known vulnerability: A-1 | " +
                 "Upgrade 'guzzlehttp/guzzle' to version 7.4.5, Ignore the vulnerabilities of 'guzzlehttp/guzzle' in this module", problems.single())
  }

  @Test
  fun `a module file's libraries are reported at their names, the last one near the end of the file`() {
    val iml = """<module type="JAVA_MODULE" version="4">
      |  <component name="NewModuleRootManager">
      |    <orderEntry type="library" name="Maven: org.apache.logging.log4j:log4j-core:2.14.1" level="project" />
      |    <orderEntry type="library" name="Maven: junit:junit:4.12" level="project" />
      |  </component>
      |</module>""".trimMargin()
    // Only the highlighted text, the part before the first " | ", is compared.
    val problems = problems(mapOf("app.iml" to iml), "app.iml").map { it.substringBefore(" | ") }
    // log4j 2.14.1 is below A-4's fixed 2.15.0 and junit 4.12 is below A-5's fixed 4.13.1. Both
    // entries are therefore reported, in file order, each at its name attribute.
    assertEquals(listOf("name=\"Maven: org.apache.logging.log4j:log4j-core:2.14.1\"", "name=\"Maven: junit:junit:4.12\""), problems)
  }

  @Test
  fun `an ignored package is reported only while ignoring is off and only in its own module`() {
    val files = mapOf("composer.json" to COMPOSER_JSON, "composer.lock" to COMPOSER_LOCK)
    val guzzle = { project: com.intellij.openapi.project.Project -> Package.create(project, PackageType.php, name = "guzzlehttp/guzzle", version = "7.4.1") }
    val moduleName = { project: com.intellij.openapi.project.Project -> com.intellij.openapi.module.ModuleManager.getInstance(project).modules.single().name }
    // With the ignore recorded for guzzle in the project's only module, nothing is reported.
    assertEquals(emptyList(), problems(files) { tool, project -> tool.ignoreVulnerability(project, guzzle(project), moduleName(project), "accepted") })
    // The same ignore no longer hides the problem once isIgnoringEnabled is set to false after it.
    assertEquals(1, problems(files) { tool, project ->
      tool.ignoreVulnerability(project, guzzle(project), moduleName(project), "accepted")
      tool.isIgnoringEnabled = false
    }.size)
    // An ignore recorded for a different module name leaves the problem in this module.
    assertEquals(1, problems(files) { tool, project -> tool.ignoreVulnerability(project, guzzle(project), "other-module", "accepted") }.size)
  }

  @Test
  fun `the ignore fix finds the registered tool and switches ignoring on`() {
    val project = testProject(mapOf("composer.json" to COMPOSER_JSON, "composer.lock" to COMPOSER_LOCK))
    // The tool is taken from the project's current profile rather than newly created, so the fix
    // changes this same object and the assertions can read it.
    val tool = InspectionProjectProfileManager.getInstance(project).currentProfile.localTools.filterIsInstance<VulnerableLibrariesLocalInspection>().single()
    val problem = tool.checkFile(project.psi("composer.json"), InspectionManager.getInstance(project), true)!!.single()
    // The last fix is the ignore fix, since it follows the upgrade fix.
    problem.fixes!!.last().applyFix(project, problem)
    assertEquals(true, tool.isIgnoringEnabled)
    // The ignore is stored under the package's type:name key, without its version.
    assertEquals(listOf("php:guzzlehttp/guzzle"), tool.ignoredPackages)
    assertEquals(0, tool.checkFile(project.psi("composer.json"), InspectionManager.getInstance(project), true)!!.size)
    tool.isIgnoringEnabled = false
    // The profile's tool outlives this test. Ignoring is switched off and all three ignore lists
    // are cleared so that later checks do not see this ignore.
    listOf(tool.ignoredModules, tool.ignoredPackages, tool.ignoredReasons).forEach { it.clear() }
  }
}
