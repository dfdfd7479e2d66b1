/*
 * Exports a small notebook with NbConverterUtils.execNbConvertExportCode, choosing the interpreter
 * through the system property python.sdk.path. setUp skips each test unless that interpreter can
 * import nbconvert, then sets the property. tearDown clears it and deletes the directory. One test
 * checks the exported script beside the notebook; the other checks the failures for a bad format
 * and a missing interpreter.
 */
package com.intellij.jupyter.py.actions.convert

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import java.io.File
import java.nio.file.Files
import kotlin.test.assertContains
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

/** Exports through the nbconvert of Debian's Python, the interpreter the Jupyter server runs on. */
class NbConverterUtilsTest {
  private val python = "/usr/bin/python3"
  /**
   * Created per test class instance; under JUnit's default lifecycle each test gets its own
   * directory, which tearDown deletes.
   */
  private val dir = Files.createTempDirectory("nbconvert").toFile()

  @BeforeEach
  fun setUp() {
    // Exit code 0 from "import nbconvert" means the module is present; otherwise the test is
    // skipped.
    assumeTrue(ProcessBuilder(python, "-c", "import nbconvert").start().waitFor() == 0, "nbconvert is not installed")
    System.setProperty("python.sdk.path", python)
  }

  @AfterEach
  fun tearDown() {
    System.clearProperty("python.sdk.path")
    dir.deleteRecursively()
  }

  private fun notebook(): com.intellij.openapi.vfs.VirtualFile {
    // trimMargin strips the leading "|" from the continuation line; the cell's source is two lines
    // ending in "print(x)".
    val text = """{"cells": [{"cell_type": "code", "id": "c1", "execution_count": null, "metadata": {}, "outputs": [], "source": ["x = 40 + 2\n", "print(x)"]}],
      |"metadata": {"language_info": {"name": "python", "file_extension": ".py"}}, "nbformat": 4, "nbformat_minor": 5}""".trimMargin()
    // Writes the file first so the local file system can find it; !! fails the test if it cannot.
    return LocalFileSystem.getInstance().findFileByIoFile(File(dir, "calc.ipynb").apply { writeText(text) })!!
  }

  @Test
  fun `a notebook is exported beside itself in the format asked`() {
    // The script is expected as calc.py, matching the notebook's language_info file_extension.
    runBlocking { NbConverterUtils.execNbConvertExportCode(Project(dir.path), notebook(), "script") }
    val script = File(dir, "calc.py")
    assertTrue(script.isFile)
    // The two source lines must appear joined by a newline.
    assertContains(script.readText(), "x = 40 + 2\nprint(x)")
  }

  @Test
  fun `an unknown format or no interpreter fails the export`() {
    // An unknown format makes nbconvert exit non-zero, which surfaces as IllegalStateException
    // whose message mentions the exit code.
    val failure = assertFailsWith<IllegalStateException> {
      runBlocking { NbConverterUtils.execNbConvertExportCode(Project(dir.path), notebook(), "no-such-format") }
    }
    assertContains(failure.message!!, "exit code")
    // With the property cleared there is no interpreter to run, and the export must also throw
    // IllegalStateException.
    System.clearProperty("python.sdk.path")
    assertFailsWith<IllegalStateException> { runBlocking { NbConverterUtils.execNbConvertExportCode(Project(dir.path), notebook(), "script") } }
  }
}
