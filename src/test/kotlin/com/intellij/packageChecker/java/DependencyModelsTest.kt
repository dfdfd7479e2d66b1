/*
 * Tests how dependency graphs are built from several sources. The sources are a Maven project
 * model read from its pom, an installed Python environment, and poetry and uv lock files. The last
 * test covers the rootDependencies helper, which walks a graph from its roots. Each test feeds in
 * small inline data and compares packages either as type:name:version strings or as Package
 * values. The expected values therefore show both which nodes were found and which edges link
 * them.
 */
package com.intellij.packageChecker.java

import com.intellij.packageChecker.model.Package
import com.intellij.packageChecker.model.PackageType
import com.intellij.packageChecker.model.impl.ProjectDependenciesModelImpl
import com.intellij.packageChecker.python.transitiveDependencies.VenvTransitiveDependencies
import com.intellij.packageChecker.testProject
import com.jetbrains.python.packaging.PyPackage
import com.jetbrains.python.packaging.PyRequirement
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals

class DependencyModelsTest {
  @Test
  fun `a Maven project gives one module with the dependencies of its pom`() {
    val pom = """<project><groupId>g</groupId><artifactId>app</artifactId><version>1</version><dependencies>
      <dependency><groupId>junit</groupId><artifactId>junit</artifactId><version>4.12</version></dependency>
      <dependency><groupId>x</groupId><artifactId>no-version</artifactId></dependency>
      </dependencies></project>"""
    val project = testProject(mapOf("pom.xml" to pom))
    // modules.value is read right after the project opens. The !! fails the test if the model has
    // not produced modules by then.
    val modules = ProjectDependenciesModelImpl.getInstance(project).modules.value!!
    assertEquals(listOf("pom.xml"), modules.map { it.buildFile.name })
    // The dependency without a version is left out.
    assertEquals(listOf("maven:junit:junit:4.12"), modules.single().packages.map { it.pkg.toString() })
  }

  @Test
  fun `a virtual environment gives each package with the installed packages it requires`() {
    val project = testProject(emptyMap())
    // getGraphForTests takes installed packages directly instead of reading an environment.
    val graph = VenvTransitiveDependencies.getGraphForTests(project, listOf(
      PyPackage("Flask", "2.0.0", listOf(PyRequirement("jinja2"), PyRequirement("missing"))),
      PyPackage("Jinja2", "3.0.0"),
    ))
    val flask = graph.single { it.pkg.name == "Flask" }
    // Jinja2 is matched despite the difference in case, and the missing requirement adds no edge.
    assertEquals(listOf(Package.create(project, PackageType.pypi, name = "Jinja2", version = "3.0.0")), flask.dependencies.map { it.pkg })
    // A package with no requirements gets an empty dependency set.
    assertEquals(emptySet(), graph.single { it.pkg.name == "Jinja2" }.dependencies)
  }

  @Test
  fun `poetry and uv lock files give each locked package with the locked packages it depends on`() {
    // Urllib3 is written with a capital letter, and charset-normalizer is written as a table with
    // markers. Only urllib3 has its own [[package]] entry.
    val poetry = """
      |[[package]]
      |name = "requests"
      |version = "2.31.0"
      |files = [
      |    {file = "requests-2.31.0.tar.gz", hash = "sha256:00"},
      |]
      |
      |[package.dependencies]
      |Urllib3 = ">=1.21.1,<3"
      |"charset-normalizer" = {version = ">=2,<4", markers = "x"}
      |
      |[[package]]
      |name = "urllib3"
      |version = "2.0.7"
      |""".trimMargin()
    val uv = """
      |[[package]]
      |name = "flask"
      |version = "3.0.0"
      |dependencies = [
      |    { name = "jinja2" },
      |    { name = "colorama", marker = "sys_platform == 'win32'" },
      |]
      |
      |[[package]]
      |name = "jinja2"
      |version = "3.1.2"
      |""".trimMargin()
    val project = testProject(mapOf("poetry.lock" to poetry, "uv.lock" to uv))
    val module = com.intellij.openapi.module.ModuleManager.getInstance(project).modules.single()
    val edges = { graph: Set<com.intellij.packageChecker.model.Dependency> -> graph.associate { it.pkg.toString() to it.dependencies.map { d -> d.pkg.toString() } } }
    // requests links to urllib3 at its locked 2.0.7. charset-normalizer has no locked entry, so
    // there is no edge to it.
    assertEquals(mapOf("pypi:requests:2.31.0" to listOf("pypi:urllib3:2.0.7"), "pypi:urllib3:2.0.7" to emptyList()),
                 edges(com.intellij.packageChecker.python.transitiveDependencies.PoetryTransitiveDependencies.obtainGraph(module)))
    // colorama has no locked entry in this file, so flask's only edge is jinja2 3.1.2.
    assertEquals(mapOf("pypi:flask:3.0.0" to listOf("pypi:jinja2:3.1.2"), "pypi:jinja2:3.1.2" to emptyList()),
                 edges(com.intellij.packageChecker.python.transitiveDependencies.UvTransitiveDependencies.obtainGraph(module)))
  }

  @Test
  fun `a uv dependency with a marker is still an edge`() {
    // Here colorama is locked, so only the marker could remove the edge.
    val uv = """
      |[[package]]
      |name = "click"
      |version = "8.1.7"
      |dependencies = [{ name = "colorama", marker = "sys_platform == 'win32'" }]
      |
      |[[package]]
      |name = "colorama"
      |version = "0.4.6"
      |""".trimMargin()
    val module = com.intellij.openapi.module.ModuleManager.getInstance(testProject(mapOf("uv.lock" to uv))).modules.single()
    val click = com.intellij.packageChecker.python.transitiveDependencies.UvTransitiveDependencies.obtainGraph(module).single { it.pkg.name == "click" }
    // The edge stays even though its marker names win32.
    assertEquals(listOf("pypi:colorama:0.4.6"), click.dependencies.map { it.pkg.toString() })
  }

  @Test
  fun `root dependencies list each root that pulls a package in and end on cycles`() {
    // a and b form a cycle, c is reached from both a and d, and d is itself a root.
    val graph = mapOf("a" to listOf("b"), "b" to listOf("c", "a"), "c" to emptyList(), "d" to listOf("c"))
    val pkg = { name: String -> Package.create(null, PackageType.maven, "g", name, "1") }
    // The arguments are the roots, a function from node to Package, and a function giving each
    // node's children.
    val roots = rootDependencies(listOf("a", "d"), { pkg(it) }, { graph.getValue(it) })
    // c is reachable from a (through b) and from d, so both roots are listed, in root order.
    assertEquals(listOf(pkg("a"), pkg("d")), roots[pkg("c")])
    // Walking from a comes back to a through b. a is listed once, so the walk stops at the cycle
    // instead of looping.
    assertEquals(listOf(pkg("a")), roots[pkg("a")])
  }
}
