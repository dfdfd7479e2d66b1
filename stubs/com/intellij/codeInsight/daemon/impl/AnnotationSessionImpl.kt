// Stand-in for the IDE's annotation session: runs an annotator on elements and keeps the annotations it makes.
package com.intellij.codeInsight.daemon.impl

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.lang.annotation.Annotation
import com.intellij.lang.annotation.AnnotationBuilder
import com.intellij.lang.annotation.AnnotationHolder
import com.intellij.lang.annotation.Annotator
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

class AnnotationSessionImpl private constructor(val file: PsiFile?) {
  companion object {
    /** Runs [block] with a holder whose annotations come from [annotator]. */
    @JvmStatic
    fun <T> computeWithSession(file: PsiFile?, batchMode: Boolean, annotator: Annotator, block: (AnnotationHolder) -> T): T =
      block(AnnotationHolderImpl(AnnotationSessionImpl(file), batchMode, annotator))
  }
}

class AnnotationHolderImpl(val session: AnnotationSessionImpl, val isBatchMode: Boolean, private val annotator: Annotator) :
  ArrayList<Annotation>(), AnnotationHolder {
  private var current: PsiElement? = null

  /** Runs the session's annotator on [element]; the annotations it makes are added to this list. */
  fun runAnnotatorWithContext(element: PsiElement) {
    current = element
    try { annotator.annotate(element, this) } finally { current = null }
  }

  override fun newAnnotation(severity: HighlightSeverity, message: String): AnnotationBuilder = object : AnnotationBuilder {
    private var range: TextRange? = current?.textRange
    private val fixes = mutableListOf<IntentionAction>()
    override fun range(range: TextRange) = apply { this.range = range }
    private var attributes: com.intellij.openapi.editor.colors.TextAttributesKey? = null
    override fun withFix(fix: IntentionAction) = apply { fixes += fix }
    override fun textAttributes(key: com.intellij.openapi.editor.colors.TextAttributesKey) = apply { attributes = key }
    override fun create() {
      val r = checkNotNull(range) { "An annotation needs a range" }
      add(Annotation(r.startOffset, r.endOffset, severity, message).also { a -> fixes.forEach { a.registerFix(it) }; a.textAttributes = attributes })
    }
  }
}
