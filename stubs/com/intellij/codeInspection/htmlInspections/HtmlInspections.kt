// Stand-in for the XML plug-in's HTML inspections: unknown tags and attributes, and end tags whose name is not the start tag's.
package com.intellij.codeInspection.htmlInspections

import com.intellij.codeInspection.LocalInspectionTool
import com.intellij.codeInspection.ProblemHighlightType
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.lang.annotation.AnnotationHolder
import com.intellij.lang.annotation.Annotator
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import com.intellij.psi.css.CssData
import com.intellij.psi.xml.XmlAttribute
import com.intellij.psi.xml.XmlTag
import com.intellij.xml.XmlBundle
import com.intellij.xml.analysis.XmlAnalysisBundle

/**
 * Tag and attribute checks report through visitors, and the closing-tag check through an
 * annotator. A tag is unknown when its name has no hyphen and, lowercased, is not in
 * CssData.htmlElements. An attribute is unknown when the text before '=' is outside a fixed list
 * and lacks a data-, aria- or on prefix, unlike the IDE's schema-based checks.
 */
private fun visitor(check: (PsiElement) -> Unit) = object : PsiElementVisitor() {
  override fun visitElement(element: PsiElement) = check(element)
}

class HtmlUnknownTagInspection : LocalInspectionTool() {
  override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor = visitor { element ->
    if (element is XmlTag && element.name.isNotEmpty() && '-' !in element.name && element.name.lowercase() !in CssData.htmlElements) {
      holder.registerProblem(holder.manager.createProblemDescriptor(element, TextRange(1, 1 + element.name.length),
        XmlAnalysisBundle.message("xml.inspections.unknown.html.tag", element.name), ProblemHighlightType.GENERIC_ERROR_OR_WARNING, isOnTheFly))
    }
  }
}

class HtmlUnknownAttributeInspection : LocalInspectionTool() {
  private val known = setOf("id", "class", "style", "title", "lang", "dir", "hidden", "tabindex", "role", "href", "src", "alt",
                            "type", "name", "value", "for", "action", "method", "rel", "target", "width", "height", "placeholder",
                            "disabled", "checked", "selected", "readonly", "required", "colspan", "rowspan", "content", "charset")

  override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor = visitor { element ->
    val name = (element as? XmlAttribute)?.text?.substringBefore('=')?.trim()?.lowercase() ?: return@visitor
    if (name !in known && !name.startsWith("data-") && !name.startsWith("aria-") && !name.startsWith("on")) {
      holder.registerProblem(holder.manager.createProblemDescriptor(element, TextRange(0, name.length),
        XmlBundle.message("html.inspections.unknown.attribute"), ProblemHighlightType.GENERIC_ERROR_OR_WARNING, isOnTheFly))
    }
  }
}

/** Attributes of XML-like tags in script files; no schema is here to resolve them, so it reports nothing. */
class XmlUnresolvedAttributeInspection : LocalInspectionTool()

/** An end tag whose name is not its start tag's is an error. */
class XmlWrongClosingTagNameInspection : LocalInspectionTool(), Annotator {
  override fun annotate(element: PsiElement, holder: AnnotationHolder) {
    if (element !is XmlTag) return
    val text = element.text
    val endTag = text.lastIndexOf("</").takeIf { it > 0 && text.endsWith(">") } ?: return
    val endName = text.substring(endTag + 2, text.length - 1).trim()
    if (endName != element.name) {
      holder.newAnnotation(HighlightSeverity.ERROR, "Wrong closing tag name '$endName', expected '${element.name}'")
        .range(TextRange.from(element.textRange.startOffset + endTag + 2, endName.length)).create()
    }
  }
}
