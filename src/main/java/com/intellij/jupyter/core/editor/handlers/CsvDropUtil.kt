package com.intellij.jupyter.core.editor.handlers

import com.intellij.jupyter.core.jupyter.helper.getBasePath
import com.intellij.jupyter.core.jupyter.helper.getModules
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.VirtualFile
import java.io.File
import java.io.IOException

internal fun createFilePath(file: File, editorFile: VirtualFile, project: Project): String {
  // A relative path is used only when the file and the notebook lie under the same module base
  // path.
  getModules(project).asSequence().mapNotNull { getBasePath(it) }.find { base ->
    file.startsWith(base) && editorFile.canonicalPath?.startsWith(base) == true
  }?.let {
    FileUtil.getRelativePath(File(editorFile.path).parentFile, File(file.absolutePath))?.let {
      return FileUtil.toSystemIndependentName(it)
    }
  }

  // If no shared module base is found, the absolute path is returned with backslashes escaped so
  // it can be embedded in a string literal.
  return StringUtil.escapeBackSlashes(file.absolutePath)
}

/**
 * Guesses the field separator of an existing CSV file.
 *
 * The guessing algorithm works by reading a small subset of the file data
 * and counting the number of times each preferred field separator occurs.
 * Whichever one occurs the most times is determined to be the field
 * separator. If none of the field separators appear, this returns
 * `null`.
 */
fun guessCsvSeparator(file: File): Char? {
  // Only the first 1024 chars are scanned, so separators that appear later in the file are not
  // counted.
  val readLimit = 1024
  val minCharsToGuess = 1
  val preferredSeparators = listOf(';', ',', ':', '|', '\t')
  val data = CharArray(readLimit)
  val read: Int = try {
    file.reader(Charsets.UTF_8).use { reader ->
      reader.read(data, 0, readLimit)
    }
  }
  catch (e: IOException) {
    // An unreadable file yields null, the same result as an empty file.
    return null
  }
  if (read < minCharsToGuess) return null
  // The linked map keeps list order, so on a tie maxByOrNull picks the earliest entry, e.g. ';'
  // before ','.
  val separatorCounts = preferredSeparators.associateWithTo(linkedMapOf()) { 0 }
  for (i in 0 until read) {
    val d = data[i]
    separatorCounts.computeIfPresent(d) { _, value -> value + 1 }
  }
  return separatorCounts.entries.maxByOrNull { it.value }?.let {
    if (it.value == 0) return null else it.key
  }
}
