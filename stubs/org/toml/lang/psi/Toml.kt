// Stand-in for the TOML plug-in's PSI: tables, array tables, key-values, arrays, inline tables and literals parsed from the file's text.
package org.toml.lang.psi

import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import host.TreeElement
import host.TreePsiFile

open class TomlValue(parent: PsiElement, start: Int, end: Int = start) : TreeElement(parent, start, end)
class TomlLiteral(parent: PsiElement, start: Int, end: Int) : TomlValue(parent, start, end)
class TomlInlineTable(parent: PsiElement, start: Int) : TomlValue(parent, start)
class TomlArray(parent: PsiElement, start: Int) : TomlValue(parent, start) {
  val elements: List<TomlValue> get() = kids.filterIsInstance<TomlValue>()
}

/**
 * One key element spans the whole dotted key. The TOML plug-in's key holds one segment per dotted
 * part.
 */
class TomlKey(parent: PsiElement, start: Int, end: Int) : TreeElement(parent, start, end)

class TomlKeyValue(parent: PsiElement, start: Int) : TreeElement(parent, start) {
  val key: TomlKey get() = kids.first() as TomlKey
  val value: TomlValue? get() = kids.getOrNull(1) as? TomlValue
}

/** A table with its header; its children are its key-values. */
open class TomlTableBase(parent: PsiElement, start: Int) : TreeElement(parent, start)
class TomlTable(parent: PsiElement, start: Int) : TomlTableBase(parent, start)
class TomlArrayTable(parent: PsiElement, start: Int) : TomlTableBase(parent, start)

class TomlFile(project: Project, name: String, document: Document, file: VirtualFile?) : TreePsiFile(project, name, document, file) {
  /**
   * A malformed file gives no elements at all, unlike the TOML plug-in, whose parser still builds
   * a tree with error elements.
   */
  override fun parse(): List<PsiElement> = runCatching { TomlParser(this, text).parse() }.getOrDefault(emptyList())
}

/** Reads TOML line by line for headers and keys, and character by character for values. */
private class TomlParser(private val file: TomlFile, private val s: String) {
  private var i = 0

  fun parse(): List<PsiElement> {
    val top = mutableListOf<PsiElement>()
    var table: TomlTableBase? = null
    while (true) {
      skip(newLines = true)
      if (i >= s.length) break
      if (s[i] == '[') {
        val start = i
        // The header gets no element of its own here. The TOML plug-in's tables keep theirs as a
        // child with its key.
        table = if (s.startsWith("[[", i)) TomlArrayTable(file, start) else TomlTable(file, start)
        i = s.indexOf(']', i).let { if (s.startsWith("]]", it)) it + 2 else it + 1 }
        table.end = i
        top += table
        continue
      }
      val owner: PsiElement = table ?: file
      val keyValue = keyValue(owner)
      if (table == null) top += keyValue else { table.kids += keyValue; table.end = keyValue.end }
    }
    return top
  }

  private fun skip(newLines: Boolean) {
    while (i < s.length) {
      when {
        s[i] == '#' -> while (i < s.length && s[i] != '\n') i++
        s[i] == ' ' || s[i] == '\t' || s[i] == '\r' || (newLines && s[i] == '\n') -> i++
        else -> return
      }
    }
  }

  private fun keyValue(parent: PsiElement): TomlKeyValue {
    val keyValue = TomlKeyValue(parent, i)
    val keyStart = i
    while (s[i] != '=') i++
    var keyEnd = i
    while (s[keyEnd - 1].isWhitespace()) keyEnd--
    keyValue.kids += TomlKey(keyValue, keyStart, keyEnd)
    i++
    skip(newLines = false)
    keyValue.kids += value(keyValue)
    keyValue.end = i
    return keyValue
  }

  private fun value(parent: PsiElement): TomlValue {
    val start = i
    return when (s[i]) {
      '[' -> items(TomlArray(parent, start), ']') { array -> array.kids += value(array) }
      '{' -> items(TomlInlineTable(parent, start), '}') { table -> table.kids += keyValue(table) }
      '"', '\'' -> {
        val quote = if (s.startsWith("\"\"\"", i) || s.startsWith("'''", i)) s.substring(i, i + 3) else s[i].toString()
        i += quote.length
        while (!s.startsWith(quote, i)) i += if (s[i] == '\\' && quote.startsWith('"')) 2 else 1
        i += quote.length
        TomlLiteral(parent, start, i)
      }
      else -> {
        while (i < s.length && s[i] !in ",]}\n#") i++
        var end = i
        while (s[end - 1].isWhitespace()) end--
        TomlLiteral(parent, start, end)
      }
    }
  }

  private fun <T : TomlValue> items(element: T, close: Char, item: (T) -> Unit): T {
    i++
    skip(newLines = true)
    while (s[i] != close) {
      item(element)
      skip(newLines = true)
      if (s[i] == ',') { i++; skip(newLines = true) }
    }
    element.end = ++i
    return element
  }
}
