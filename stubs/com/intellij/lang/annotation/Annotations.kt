// Stand-in for the IDE's annotator API: annotators mark ranges of a file with a severity, a message and quick fixes.
package com.intellij.lang.annotation

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement

/**
 * The constructor is private here, so only these four severities exist. The platform's class has a
 * public constructor for custom severities and defines more levels, such as TEXT_ATTRIBUTES.
 */
class HighlightSeverity private constructor(val name: String, val myVal: Int) : Comparable<HighlightSeverity> {
  override fun compareTo(other: HighlightSeverity): Int = myVal.compareTo(other.myVal)
  override fun toString(): String = name

  companion object {
    @JvmField val INFORMATION = HighlightSeverity("INFORMATION", 10)
    @JvmField val WEAK_WARNING = HighlightSeverity("WEAK_WARNING", 200)
    @JvmField val WARNING = HighlightSeverity("WARNING", 300)
    @JvmField val ERROR = HighlightSeverity("ERROR", 400)
  }
}

fun interface Annotator {
  fun annotate(element: PsiElement, holder: AnnotationHolder)
}

class Annotation(val startOffset: Int, val endOffset: Int, val severity: HighlightSeverity, val message: String) {
  class QuickFixInfo(val quickFix: IntentionAction, val textRange: TextRange)

  private val fixes = mutableListOf<QuickFixInfo>()
  /** The colors of the range, when the annotation highlights it. */
  var textAttributes: com.intellij.openapi.editor.colors.TextAttributesKey? = null
  val quickFixes: List<QuickFixInfo>? get() = fixes.takeIf { it.isNotEmpty() }

  fun registerFix(fix: IntentionAction, range: TextRange = TextRange(startOffset, endOffset)) { fixes += QuickFixInfo(fix, range) }
}

interface AnnotationHolder {
  fun newAnnotation(severity: HighlightSeverity, message: String): AnnotationBuilder
}

interface AnnotationBuilder {
  fun range(range: TextRange): AnnotationBuilder
  fun range(element: PsiElement): AnnotationBuilder = range(element.textRange)
  fun withFix(fix: IntentionAction): AnnotationBuilder
  fun textAttributes(key: com.intellij.openapi.editor.colors.TextAttributesKey): AnnotationBuilder
  fun create()
}
