/*
 * Python helpers that find a module's Python SDK and its poetry.lock or uv.lock, and read a
 * package's name and version from a TOML table.
 */
package com.intellij.packageChecker.python.utils

import com.intellij.openapi.module.Module
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.util.PsiTreeUtil
import com.jetbrains.python.sdk.PythonSdkUtil
import org.toml.lang.psi.TomlKeyValue

import org.toml.lang.psi.TomlTableBase

object SdkUtils {
  fun getSdk(module: Module): Sdk? = PythonSdkUtil.findPythonSdk(module)
}

fun getPoetryLockFile(module: Module): VirtualFile? = findInContentRoots(module, "poetry.lock")

fun getUvLockFile(module: Module): VirtualFile? = findInContentRoots(module, "uv.lock")

/**
 * Looks only at direct children of each content root, in root order; the first match wins.
 */
private fun findInContentRoots(module: Module, name: String): VirtualFile? =
  ModuleRootManager.getInstance(module).contentRoots.firstNotNullOfOrNull { it.findChild(name) }

/** The name and version keys of a [[package]] table, unquoted; null when one is missing. */
fun parseTomlNameAndVersionOfPackage(packageTable: TomlTableBase): Pair<String, String>? {
  val entries = PsiTreeUtil.getChildrenOfTypeAsList(packageTable, TomlKeyValue::class.java)
  // Matches the key by its exact text and strips surrounding double quotes, e.g. name = "requests"
  // gives requests.
  fun value(key: String) = entries.firstOrNull { it.key.text == key }?.value?.text?.removeSurrounding("\"")
  // A missing name or version returns null from the whole function, not just from this expression.
  return (value("name") ?: return null) to (value("version") ?: return null)
}
