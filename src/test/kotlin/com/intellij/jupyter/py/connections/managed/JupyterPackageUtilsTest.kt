/*
 * Checks how the managed server's start app is chosen from the packages an interpreter sees. A
 * fake interpreter script reports Python 3.12 and runs the system python3 against a private site
 * folder. `install` adds packages there as bare dist-info metadata, so each step changes only what
 * the detection reads. The steps build on each other: nothing, then notebook 6 alone, which fails,
 * then setuptools, then jupyterlab.
 */
package com.intellij.jupyter.py.connections.managed

import com.intellij.jupyter.py.connections.exceptions.Notebook6PackageException
import com.intellij.openapi.projectRoots.Sdk
import host.openProject
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import java.io.File
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class JupyterPackageUtilsTest {
  @Test
  fun `the managed server starts jupyterlab when the interpreter has it, else notebook, which before 7 needs setuptools on Python 3_12`() = runBlocking {
    val dir = Files.createTempDirectory("sdk").toFile()
    val site = File(dir, "site")
    // A package counts as installed through a dist-info folder whose METADATA names it and its
    // version; no code is installed.
    fun install(name: String, version: String) =
      File(site, "$name-$version.dist-info").apply { mkdirs() }.resolve("METADATA").writeText("Metadata-Version: 2.1\nName: $name\nVersion: $version\n")
    // An interpreter of Python 3.12 that sees only the packages of its own site folder.
    val python = File(dir, "python").apply {
      // A --version call is answered without Python, fixing the version at 3.12.1; any other call
      // runs python3 with -S, which skips the site module, with PYTHONPATH set to the site folder.
      writeText("#!/bin/sh\n[ \"$1\" = --version ] && echo 'Python 3.12.1' && exit 0\nPYTHONPATH='${site.path}' exec /usr/bin/python3 -S \"$@\"\n")
      setExecutable(true)
    }
    val project = openProject(dir)
    val sdk = Sdk("Python", python.path)

    // Neither notebook nor jupyterlab is present yet, so no app is detected.
    assertEquals(null, JupyterPackageUtils.detectStartApp(project, sdk))
    install("notebook", "6.5.4")
    assertFailsWith<Notebook6PackageException> { JupyterPackageUtils.detectStartApp(project, sdk) }
    install("setuptools", "68.0.0")
    assertEquals("notebook", JupyterPackageUtils.detectStartApp(project, sdk))
    install("jupyterlab", "4.0.5")
    assertEquals("jupyterlab", JupyterPackageUtils.detectStartApp(project, sdk))
  }
}
