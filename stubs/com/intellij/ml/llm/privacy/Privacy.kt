// Stand-in for the AI core plug-in's privacy layer: privacy-safe strings and the project's .aiignore file.
package com.intellij.ml.llm.privacy

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.FileSystems
import java.nio.file.Path
import java.nio.file.Paths

/** A value that may be sent to the LLM service. */
class PrivacySafe<out T>(private val value: T) {
  fun unwrap(): T = value

  fun removePrefix(prefix: String): PSString = PrivacySafe(value.toString().removePrefix(prefix))

  fun split(vararg delimiters: String, limit: Int = 0): List<PSString> = value.toString().split(*delimiters, limit = limit).map { PrivacySafe(it) }

  override fun toString(): String = value.toString()
  override fun equals(other: Any?): Boolean = other is PrivacySafe<*> && other.unwrap() == value
  override fun hashCode(): Int = value.hashCode()
}

typealias PSString = PrivacySafe<String>

/**
 * Whether the project's .aiignore excludes [file]: each non-blank, non-comment line is a glob matched against the
 * path relative to the project folder (a line without a slash matches a file or folder name at any depth).
 */
fun Project.isAiIgnoreBlocked(file: VirtualFile): Boolean {
  val base = basePath ?: return false
  val ignore = Paths.get(base, ".aiignore").toFile().takeIf { it.isFile } ?: return false
  val relative = runCatching { Paths.get(base).relativize(Paths.get(file.path)) }.getOrNull() ?: return false
  val patterns = ignore.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
  return patterns.any { matches(it.removeSuffix("/"), relative) }
}

/** Whether the project's .aiignore excludes [file]. */
@JvmName("isAiIgnoreBlockedNullable")
fun isAiIgnoreBlocked(project: Project, file: VirtualFile?): Boolean = file != null && project.isAiIgnoreBlocked(file)

/** Whether the project's .aiignore excludes the file that [element] lies in. */
fun isAiIgnoreBlocked(element: com.intellij.psi.PsiElement): Boolean =
  element.containingFile?.virtualFile?.let { element.project.isAiIgnoreBlocked(it) } ?: false

private fun matches(pattern: String, relative: Path): Boolean {
  val fs = FileSystems.getDefault()
  if ('/' !in pattern) {
    val matcher = fs.getPathMatcher("glob:$pattern")
    return relative.any { matcher.matches(it) }
  }
  val matcher = fs.getPathMatcher("glob:${pattern.removePrefix("/")}")
  return generateSequence(relative) { it.parent }.any { matcher.matches(it) }
}
