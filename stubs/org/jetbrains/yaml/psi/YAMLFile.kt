// Stand-in for the YAML plug-in's PSI: key-values nested by indent, sequence items, anchors (&a) and aliases (*a), parsed from the text.
package org.jetbrains.yaml.psi

import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import host.TreeElement
import host.TreePsiFile

class YAMLFile(project: Project, name: String, document: Document, file: VirtualFile?) : TreePsiFile(project, name, document, file), YAMLPsiElement {
  override fun parse(): List<PsiElement> = YAMLParser(this, text).parse()
}

/** A node that holds a mapping: the file, a key-value or a sequence item. */
interface YAMLMappingHolder : PsiElement {
  val keyValues: List<YAMLKeyValue> get() = children.filterIsInstance<YAMLKeyValue>()
}

/** `key: value` with the lines indented below it; its text starts at the key. */
class YAMLKeyValue(parent: PsiElement, start: Int, val keyText: String, val indent: Int) : TreeElement(parent, start), YAMLPsiElement, YAMLMappingHolder

/** `- ...` with the lines indented below it. */
class YAMLSequenceItem(parent: PsiElement, start: Int, val indent: Int) : TreeElement(parent, start), YAMLPsiElement, YAMLMappingHolder

class YAMLAnchor(parent: PsiElement, start: Int, end: Int) : TreeElement(parent, start, end), YAMLPsiElement {
  val name: String get() = text.removePrefix("&")
}

class YAMLAlias(parent: PsiElement, start: Int, end: Int) : TreeElement(parent, start, end), YAMLPsiElement {
  val aliasName: String get() = text.removePrefix("*")
}

private class YAMLParser(private val file: YAMLFile, private val text: String) {
  private val top = mutableListOf<PsiElement>()
  /** Open holders with the indent of their content's parent level. */
  private val open = ArrayDeque<Pair<Int, TreeElement>>()

  fun parse(): List<PsiElement> {
    var lineStart = 0
    while (lineStart <= text.length) {
      val lineEnd = text.indexOf('\n', lineStart).let { if (it < 0) text.length else it }
      line(lineStart, lineEnd)
      lineStart = lineEnd + 1
    }
    while (open.isNotEmpty()) close()
    return top
  }

  private fun line(start: Int, end: Int) {
    val content = text.substring(start, end)
    var indent = content.indexOfFirst { !it.isWhitespace() }
    if (indent < 0 || content[indent] == '#') return
    while (open.isNotEmpty() && open.last().first >= indent) close()
    var pos = start + indent
    if (text.startsWith("- ", pos) || pos + 1 == end && text[pos] == '-') {
      add(YAMLSequenceItem(parentNow(), pos, indent), indent, end)
      indent += 2
      pos = minOf(pos + 2, end)
    }
    val colon = Regex("""^([^\s#:'"][^:#]*|'[^']*'|"[^"]*"):(\s|$)""").find(text.substring(pos, end))
    val holder = if (colon != null) {
      YAMLKeyValue(parentNow(), pos, colon.groupValues[1].trim().trim('"', '\''), indent).also { add(it, indent, end) }
    } else open.lastOrNull()?.second
    val valueFrom = if (colon != null) pos + colon.groupValues[1].length + 1 else pos
    // Matched anywhere in the value, even inside quotes or a trailing comment, where YAML has no
    // anchor or alias.
    Regex("""[&*][\w.-]+""").findAll(text.substring(valueFrom, end)).forEach {
      val s = valueFrom + it.range.first
      val e = valueFrom + it.range.last + 1
      val owner: PsiElement = holder ?: file
      val leaf = if (it.value[0] == '&') YAMLAnchor(owner, s, e) else YAMLAlias(owner, s, e)
      if (holder != null) holder.kids += leaf else top += leaf
    }
  }

  private fun parentNow(): PsiElement = open.lastOrNull()?.second ?: file

  private fun add(element: TreeElement, indent: Int, lineEnd: Int) {
    val parent = open.lastOrNull()?.second
    if (parent != null) parent.kids += element else top += element
    element.end = lineEnd
    open.addLast(indent to element)
  }

  /** Closes the innermost holder: it ends where its last line ends. */
  private fun close() {
    val (_, element) = open.removeLast()
    element.end = maxOf(element.end, element.kids.maxOfOrNull { it.textRange.endOffset } ?: element.end)
    open.lastOrNull()?.second?.let { it.end = maxOf(it.end, element.end) }
  }
}
