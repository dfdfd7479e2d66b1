/*
 * Builds the shared fixtures for the package checker tests. testProject writes a map of relative
 * paths to text into a fresh temporary folder and opens it through openProject. psi finds a file
 * under the project's base path and returns its PSI file. startDatabase serves advisory JSON from
 * a temporary file and points the remote configuration registry keys at it. The constants hold a
 * composer manifest, its lock file and the advisories that the inspection and provider tests
 * share.
 */
package com.intellij.packageChecker

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import host.openProject
import kotlinx.coroutines.runBlocking
import vulndb.VulnerabilityDatabase
import java.io.File
import java.nio.file.Files

/** A project folder holding [files] (name to text), opened as the start opens one. */
fun testProject(files: Map<String, String>): Project {
  // Each call gets its own temporary folder, so projects from separate tests never share files.
  val dir = Files.createTempDirectory("pkg").toFile()
  // The parent folders are created first, so a name may hold a subpath such as src/App.java.
  files.forEach { (name, text) -> File(dir, name).apply { parentFile.mkdirs() }.writeText(text) }
  return runBlocking { openProject(dir) }
}

/**
 * Both lookups use !!. A name that is not a file under the project's base path therefore fails the
 * test with a NullPointerException instead of returning null.
 */
fun Project.psi(name: String): PsiFile =
  PsiManager.getInstance(this).findFile(LocalFileSystem.getInstance().findFileByPath("$basePath/$name")!!)!!

/** The database stand-in on a free loopback port over [advisories] (JSON), reached through the remote configuration. */
fun startDatabase(advisories: String): VulnerabilityDatabase {
  val data = Files.createTempFile("advisories", ".json").toFile().apply { writeText(advisories) }
  // database.url is read only after start, so the config URL built below uses the address the
  // server is serving on.
  val database = VulnerabilityDatabase(data, 0).start()
  Registry.get("packagechecker.config.url").setValue(database.url + "config")
  Registry.get("packagechecker.remote.configuration.disabled").setValue(false)
  // The cache is reset after both registry writes, so no configuration cached under earlier
  // settings outlives this call.
  com.intellij.packageChecker.model.RemoteConfigService.getInstance().resetCacheToDefault()
  return database
}

/**
 * Declares guzzle as ^7.4. The inspection and provider tests expect the literal "^7.4" as the
 * element a problem points at and as the text that a version rewrite replaces.
 */
const val COMPOSER_JSON = """{
  "require": {
    "php": ">=8.1",
    "guzzlehttp/guzzle": "^7.4",
    "monolog/monolog": "^3.0"
  }
}"""

/**
 * Pins the installed versions the providers report: guzzlehttp/guzzle 7.4.1 and monolog/monolog
 * 3.3.1, not the ranges in COMPOSER_JSON.
 */
const val COMPOSER_LOCK = """{"packages": [{"name": "guzzlehttp/guzzle", "version": "7.4.1"}, {"name": "monolog/monolog", "version": "3.3.1"}]}"""

/**
 * Keys take the form type:name. Guzzle's locked 7.4.1 lies between A-1's introduced 7.0.0 and
 * fixed 7.4.5. Monolog's 3.3.1 is past A-2's fixed 2.0. A-3 to A-5 give only a fixed version.
 */
const val ADVISORIES = """[
  {"package": "php:guzzlehttp/guzzle", "id": "A-1", "summary": "s", "introduced": "7.0.0", "fixed": "7.4.5"},
  {"package": "php:monolog/monolog", "id": "A-2", "summary": "s", "introduced": "1.0", "fixed": "2.0"},
  {"package": "go:golang.org/x/text", "id": "A-3", "summary": "s", "fixed": "0.3.7"},
  {"package": "maven:org.apache.logging.log4j:log4j-core", "id": "A-4", "summary": "s", "fixed": "2.15.0"},
  {"package": "maven:junit:junit", "id": "A-5", "summary": "s", "fixed": "4.13.1"}
]"""
