// Stand-in for the XML plug-in's PSI: tags with their attributes and sub-tags, parsed from the file's text.
package com.intellij.psi.xml

import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import host.TreeElement
import host.TreePsiFile

/** A tag; its children are its attributes, then its sub-tags. */
class XmlTag(parent: PsiElement, start: Int) : TreeElement(parent, start), XmlElement {
  /** Its node has the end of the tag among its children: the `</` of its end tag or its `/>`. */
  override val node: com.intellij.lang.ASTNode get() = XmlTagNode(this)
  val name: String get() = text.removePrefix("<").takeWhile { !it.isWhitespace() && it != '>' && it != '/' }
  val subTags: List<XmlTag> get() = kids.filterIsInstance<XmlTag>()
  fun findFirstSubTag(name: String): XmlTag? = subTags.firstOrNull { it.name == name }

  /** The text between the start and the end tag. */
  val valueRange: com.intellij.openapi.util.TextRange?
    get() = text.takeUnless { it.endsWith("/>") }?.let { com.intellij.openapi.util.TextRange(start + it.indexOf('>') + 1, start + it.lastIndexOf("</")) }
  val value: String get() = valueRange?.substring(containingFile!!.text)?.trim() ?: ""
}

/** An attribute as written: name="value". */
class XmlAttribute(parent: PsiElement, start: Int, end: Int) : TreeElement(parent, start, end), XmlElement

class XmlFile(project: Project, name: String, document: Document, file: VirtualFile?) : TreePsiFile(project, name, document, file) {
  val rootTag: XmlTag? get() = children.filterIsInstance<XmlTag>().firstOrNull()

  override fun parse(): List<PsiElement> {
    val top = mutableListOf<PsiElement>()
    val open = ArrayDeque<XmlTag>()
    val text = text
    for (match in Regex("<!--.*?-->|<\\?.*?\\?>|<!\\[CDATA\\[.*?]]>|</[^>]*>|<([^>\"']|\"[^\"]*\"|'[^']*')*>", RegexOption.DOT_MATCHES_ALL).findAll(text)) {
      val token = match.value
      when {
        token.startsWith("<!") || token.startsWith("<?") -> continue
        // An end tag closes the innermost open tag whatever its name; the XML plug-in matches end
        // tags by name.
        token.startsWith("</") -> open.removeLastOrNull()?.end = match.range.last + 1
        else -> {
          val tag = XmlTag(open.lastOrNull() ?: this, match.range.first)
          (open.lastOrNull()?.kids ?: top) += tag
          Regex("[\\w:.-]+\\s*=\\s*(\"[^\"]*\"|'[^']*')").findAll(token).forEach {
            tag.kids += XmlAttribute(tag, match.range.first + it.range.first, match.range.first + it.range.last + 1)
          }
          tag.end = match.range.last + 1
          if (!token.endsWith("/>")) open.addLast(tag)
        }
      }
    }
    return top
  }
}
