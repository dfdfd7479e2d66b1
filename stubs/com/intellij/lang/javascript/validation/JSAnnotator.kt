// Stand-in for the JavaScript plug-in's annotator (it finds nothing here: no JavaScript parser).
package com.intellij.lang.javascript.validation

import com.intellij.lang.annotation.AnnotationHolder
import com.intellij.lang.annotation.Annotator
import com.intellij.psi.PsiElement

class JSAnnotator : Annotator {
  override fun annotate(element: PsiElement, holder: AnnotationHolder) {}
}
