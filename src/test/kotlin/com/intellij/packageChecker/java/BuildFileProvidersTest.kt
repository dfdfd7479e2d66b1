/*
 * Exercises the build file providers for composer, go.mod, Maven poms and module files. Each test
 * writes one build file into a fresh project, picks the registered provider for it, and checks the
 * packages it reports. For three of the formats it also checks that updatePackageDeclaration
 * changes only the version text in the editor document. Packages print as type:name:version, and a
 * Maven name is group:artifact.
 */
package com.intellij.packageChecker.java

import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.module.ModuleManager
import com.intellij.packageChecker.COMPOSER_JSON
import com.intellij.packageChecker.COMPOSER_LOCK
import com.intellij.packageChecker.api.BuildFileProvider
import com.intellij.packageChecker.go.GoBuildFileProvider
import com.intellij.packageChecker.php.ComposerBuildFileProvider
import com.intellij.packageChecker.psi
import com.intellij.packageChecker.testProject
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class BuildFileProvidersTest {
  /**
   * Has two requirements, the first marked indirect; both versions keep their leading v.
   */
  private val goMod = "module example.com/demo\n\ngo 1.21\n\nrequire (\n\tgithub.com/google/uuid v1.3.0 // indirect\n\tgolang.org/x/text v0.3.6\n)\n"

  @Test
  fun `composer json gives the installed versions of its requirements and rewrites a version`() {
    val project = testProject(mapOf("composer.json" to COMPOSER_JSON, "composer.lock" to COMPOSER_LOCK))
    val file = project.psi("composer.json")
    // The composer provider is picked by its type. The other tests pick the single provider that
    // supports the file.
    val provider = BuildFileProvider.EP_NAME.getExtensions(project).filterIsInstance<ComposerBuildFileProvider>().single()
    val declared = provider.declaredDependencies(file)
    // Versions come from composer.lock (7.4.1 and 3.3.1), not from the ranges in composer.json,
    // and the php requirement is not reported.
    assertEquals(listOf("php:guzzlehttp/guzzle:7.4.1", "php:monolog/monolog:3.3.1"), declared.map { it.pkg.toString() })
    // The declared element for guzzle is the quoted range value, quotes included.
    assertEquals("\"^7.4\"", declared.first().psiElement!!.text)
    // importedPackages, given the module, finds the same two locked packages.
    assertEquals(2, provider.importedPackages(ModuleManager.getInstance(project).modules.single()).size)

    // The new text replaces the whole range string. The check reads the editor document rather
    // than the file on disk.
    provider.updatePackageDeclaration(file, declared.first().pkg, "^7.4.5")
    assertEquals(COMPOSER_JSON.replace("\"^7.4\"", "\"^7.4.5\""), FileDocumentManager.getInstance().getDocument(file.virtualFile!!)!!.text)
  }

  @Test
  fun `go mod gives its requirements and rewrites a version with its v`() {
    val project = testProject(mapOf("go.mod" to goMod))
    val file = project.psi("go.mod")
    // Exactly one provider must support go.mod, or single fails the test.
    val provider = BuildFileProvider.EP_NAME.getExtensions(project).filter { it.supports(file) }.single() as GoBuildFileProvider
    val imported = provider.importedPackages(file)
    // The indirect requirement is still reported, and versions keep their v prefix.
    assertEquals(listOf("go:github.com/google/uuid:v1.3.0", "go:golang.org/x/text:v0.3.6"), imported.map { it.toString() })
    // With an empty second argument, the roots map has exactly the imported packages as its keys.
    assertEquals(imported.toSet(), provider.getRoots(file, emptyList()).keys)

    // The new version is given without a v, yet the document afterwards reads v0.3.7, so the
    // provider adds the prefix.
    provider.updatePackageDeclaration(file, imported.last(), "0.3.7")
    assertEquals(goMod.replace("v0.3.6", "v0.3.7"), FileDocumentManager.getInstance().getDocument(file.virtualFile!!)!!.text)
  }

  @Test
  fun `a pom declares its dependencies at their tags and rewrites a version`() {
    // The second dependency has no version, so junit is the only one declared.
    val pom = "<project><dependencies>\n<dependency><groupId>junit</groupId><artifactId>junit</artifactId><version>4.12</version></dependency>\n" +
              "<dependency><groupId>x</groupId><artifactId>no-version</artifactId></dependency>\n</dependencies></project>"
    val project = testProject(mapOf("pom.xml" to pom))
    val file = project.psi("pom.xml")
    val provider = BuildFileProvider.EP_NAME.getExtensions(project).filter { it.supports(file) }.single()
    val declared = provider.declaredDependencies(file).single()
    assertEquals("maven:junit:junit:4.12", declared.pkg.toString())
    // For a pom, the declared element is the whole dependency tag, not just its version.
    assertTrue(declared.psiElement!!.text.startsWith("<dependency><groupId>junit"))
    provider.updatePackageDeclaration(file, declared.pkg, "4.13.1")
    // Only the 4.12 text changes. Replacing across the whole pom is exact because 4.12 occurs
    // once.
    assertEquals(pom.replace("4.12", "4.13.1"), FileDocumentManager.getInstance().getDocument(file.virtualFile!!)!!.text)
  }

  @Test
  fun `a module file gives its libraries, declared at their entries and imported through the module`() {
    // The entries are a source folder, a Maven library and a library whose name lacks the Maven
    // prefix; only the Maven library becomes a package.
    val iml = """<?xml version="1.0" encoding="UTF-8"?>
      |<module type="JAVA_MODULE" version="4">
      |  <component name="NewModuleRootManager">
      |    <orderEntry type="sourceFolder" forTests="false" />
      |    <orderEntry type="library" name="Maven: junit:junit:4.12" level="project" />
      |    <orderEntry type="library" name="not-maven" level="project" />
      |  </component>
      |</module>""".trimMargin()
    val project = testProject(mapOf("app.iml" to iml))
    val file = project.psi("app.iml")
    val provider = BuildFileProvider.EP_NAME.getExtensions(project).filter { it.supports(file) }.single() as JpsBuildFileProvider
    val module = ModuleManager.getInstance(project).modules.single()
    // The library name "Maven: junit:junit:4.12" becomes the package maven:junit:junit:4.12.
    assertEquals(listOf("maven:junit:junit:4.12"), provider.importedPackages(module).map { it.toString() })
    // The declared element is the name attribute itself, not the whole orderEntry tag.
    assertEquals(listOf("name=\"Maven: junit:junit:4.12\""), provider.declaredDependencies(file).map { it.psiElement!!.text })
  }
}
